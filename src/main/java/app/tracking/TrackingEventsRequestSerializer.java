/*
 * Converts a TrackingEventsRequest to and from a structure holding a single element, events, using
 * the kotlinx.serialization encoder and decoder API. Both directions take the element's serializer
 * from the lazy array TrackingEventsRequest.lazySerializers, slot 0, and share a descriptor built
 * once in the static block. Decoding supports both sequential and index-driven decoders and builds
 * the request from a bitmask of the fields it saw plus the decoded list.
 */
package app.tracking;

import java.util.List;

import kotlin.Lazy;

import kotlinx.serialization.DeserializationStrategy;
import kotlinx.serialization.KSerializer;
import kotlinx.serialization.SerializationStrategy;
import kotlinx.serialization.UnknownFieldException;
import kotlinx.serialization.descriptors.SerialDescriptor;
import kotlinx.serialization.encoding.CompositeDecoder;
import kotlinx.serialization.encoding.CompositeEncoder;
import kotlinx.serialization.encoding.Decoder;
import kotlinx.serialization.encoding.Encoder;
import kotlinx.serialization.internal.GeneratedSerializer;
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor;

public final class TrackingEventsRequestSerializer implements GeneratedSerializer {
    public static final TrackingEventsRequestSerializer INSTANCE = new TrackingEventsRequestSerializer();
    /**
     * Assigned only in the static block below, which runs after INSTANCE is set because static
     * initializers run in textual order.
     */
    private static final SerialDescriptor descriptor;

    @Override
    public Object deserialize(Decoder decoder) {
        SerialDescriptor serialDescriptor = getDescriptor();
        CompositeDecoder compositeDecoder = decoder.beginStructure(serialDescriptor);
        Lazy[] serializers = TrackingEventsRequest.lazySerializers;
        // Bitmask of decoded elements: bit 0 is set once events is read, and the mask is handed to
        // the TrackingEventsRequest constructor.
        int seenFields = 0;
        List events = null;
        // A sequential decoder delivers elements in descriptor order without indices, so the
        // single element is read directly at index 0.
        if(compositeDecoder.decodeSequentially()) {
            events = (List)compositeDecoder.decodeSerializableElement(serialDescriptor, 0, ((DeserializationStrategy)serializers[0].getValue()), null);
            seenFields = 1;
        }
        else {
            boolean decoding = true;
            while(decoding) {
                // DECODE_DONE means the decoder has no more elements.
                int index = compositeDecoder.decodeElementIndex(serialDescriptor);
                switch(index) {
                    case CompositeDecoder.DECODE_DONE: {
                        decoding = false;
                        break;
                    }
                    case 0: {
                        // The current events value is passed as the previous value, so a repeated
                        // events element is decoded with the earlier result available to the
                        // serializer.
                        events = (List)compositeDecoder.decodeSerializableElement(serialDescriptor, 0, ((DeserializationStrategy)serializers[0].getValue()), events);
                        seenFields |= 1;
                        break;
                    }
                    default: {
                        // Only index 0 exists in the descriptor; any other index means the input
                        // has a field this type does not know.
                        throw new UnknownFieldException(index);
                    }
                }
            }
        }
        compositeDecoder.endStructure(serialDescriptor);
        // If the input had no events element, seenFields stays 0 and events stays null when the
        // constructor is called.
        return new TrackingEventsRequest(seenFields, events);
    }

    @Override
    public SerialDescriptor getDescriptor() {
        return TrackingEventsRequestSerializer.descriptor;
    }

    @Override
    public KSerializer[] childSerializers() {
        // The same lazy serializer used for decoding and encoding, exposed so the descriptor's
        // child element type is known.
        return new KSerializer[]{(KSerializer) TrackingEventsRequest.lazySerializers[0].getValue()};
    }

    @Override
    public void serialize(Encoder encoder, Object value) {
        TrackingEventsRequest request = (TrackingEventsRequest) value;
        SerialDescriptor serialDescriptor = getDescriptor();
        CompositeEncoder compositeEncoder = encoder.beginStructure(serialDescriptor);
        compositeEncoder.encodeSerializableElement(serialDescriptor, 0, (SerializationStrategy) TrackingEventsRequest.lazySerializers[0].getValue(), request.events);
        compositeEncoder.endStructure(serialDescriptor);
    }

    static {
        // The element count of 1 must match the single addElement call below.
        PluginGeneratedSerialDescriptor pluginDescriptor = new PluginGeneratedSerialDescriptor("co.gartelor.link.tracking.TrackingEventsRequest", TrackingEventsRequestSerializer.INSTANCE, 1);
        // false marks events as required rather than optional.
        pluginDescriptor.addElement("events", false);
        descriptor = pluginDescriptor;
    }
}
