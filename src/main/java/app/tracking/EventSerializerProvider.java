/*
 * Hands out the shared serializer for TrackingEventData through a serializer() accessor.
 */
package app.tracking;

import kotlinx.serialization.KSerializer;

public final class EventSerializerProvider {
    public final KSerializer<TrackingEventData> serializer() {
        return EventSerializer.INSTANCE;
    }
}
