/*
 * Tracking event for a browser being opened, sent under the name link_browser_opened, with an
 * empty JSON payload shared by every instance.
 */
package app.tracking;

import kotlinx.serialization.json.JsonObject;
import kotlinx.serialization.json.JsonObjectBuilder;

public final class BrowserOpenedEvent extends TrackingEvent {
    public static final JsonObject payload = new JsonObjectBuilder().build();

    public BrowserOpenedEvent() {
        super("link_browser_opened");
    }

    @Override
    public int hashCode() {
        // Any two instances are equal, so one fixed constant keeps hashCode consistent with
        // equals.
        return 1071498790;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other)
            return true;
        if (!(other instanceof BrowserOpenedEvent))
            return false;
        return true;
    }

    @Override
    public String toString() {
        return "BrowserOpened";
    }
}
