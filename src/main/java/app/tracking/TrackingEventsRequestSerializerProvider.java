/*
 * Hands out the shared TrackingEventsRequest serializer through a serializer() accessor.
 */
package app.tracking;

import kotlinx.serialization.KSerializer;

public final class TrackingEventsRequestSerializerProvider {
    public final KSerializer<TrackingEventsRequest> serializer() {
        return TrackingEventsRequestSerializer.INSTANCE;
    }
}
