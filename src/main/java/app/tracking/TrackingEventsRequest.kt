/*
 * Holds the upload's event list. The extra constructor takes a bitmask of the fields seen in the
 * input: when bit 0 is clear or events is null, it throws MissingFieldException (seenFields 0
 * always throws). lazySerializers holds the events list serializer.
 */
package app.tracking

import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.MissingFieldException
import kotlinx.serialization.builtins.ListSerializer

/** The upload body `{"events":[...]}`; serialized by TrackingEventsRequestSerializer. */
class TrackingEventsRequest(@JvmField val events: List<TrackingEventData>) {
    @OptIn(ExperimentalSerializationApi::class)
    constructor(seenFields: Int, events: List<TrackingEventData>?) : this(
        if (seenFields and 1 == 0 || events == null) {
            throw MissingFieldException("events", "co.gartelor.link.tracking.TrackingEventsRequest")
        } else events
    )

    companion object {
        @JvmField
        val lazySerializers: Array<Lazy<KSerializer<*>>> = arrayOf(lazy { ListSerializer(TrackingEventData.serializer()) })
    }
}
