/*
 * DataStore serializer that stores a TrackingEventList as UTF-8 JSON text. Writing encodes the
 * list with the shared JSON format and writes the bytes; reading takes the whole stream, decodes
 * it, and turns malformed JSON into a CorruptionException.
 */
package app.tracking;

import androidx.datastore.core.CorruptionException;
import androidx.datastore.core.Serializer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.io.ByteStreamsKt;
import kotlin.text.StringsKt;

import kotlinx.serialization.SerializationException;

public final class TrackingEventsSerializer implements Serializer {
    public static final TrackingEventsSerializer INSTANCE = new TrackingEventsSerializer();
    /**
     * Returned by getDefaultValue, which DataStore uses when there is no stored data yet.
     */
    public static final TrackingEventList defaultList = new TrackingEventList();

    @Override
    public Object getDefaultValue() {
        return defaultList;
    }

    @Override
    public Object writeTo(Object value, OutputStream output, Continuation continuation) {
        TrackingEventList list = (TrackingEventList) value;
        // The list becomes a JSON string and then UTF-8 bytes written in a single call.
        byte[] bytes = StringsKt.encodeToByteArray(JsonFormat.json.encodeToString(TrackingEventList.Companion.serializer(), list));
        try {
            output.write(bytes);
        } catch (IOException e) {
            // The IOException is rethrown without being declared.
            throw Rethrow.unchecked(e);
        }
        return Unit.INSTANCE;
    }

    @Override
    public Object readFrom(InputStream input, Continuation continuation) {
        Object result;
        try {
            byte[] byteArray = ByteStreamsKt.readBytes(input);
            // The whole stream is read into memory before decoding, so a partial file fails as a
            // SerializationException.
            result = JsonFormat.json.decodeFromString(TrackingEventList.Companion.serializer(), StringsKt.decodeToString(byteArray));
        }
        catch(SerializationException exception) {
            // Wrapping in CorruptionException lets DataStore treat undecodable data as corrupted
            // rather than as an ordinary failure.
            throw Rethrow.unchecked(new CorruptionException("Cannot deserialize tracking events list", exception));
        }
        return result;
    }
}
