/*
 * Hands out the shared serializer for TrackingEventList through a serializer() accessor.
 */
package app.tracking;

import kotlinx.serialization.KSerializer;

public final class EventListSerializerProvider {
    public final KSerializer<TrackingEventList> serializer() {
        return TrackingEventListSerializer.INSTANCE;
    }
}
