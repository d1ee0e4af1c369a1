/*
 * Abstract base type that tracking events extend, passing a name string to its constructor.
 */
package app.tracking;

public abstract class TrackingEvent {
    public TrackingEvent(String customName) {
        super();
    }
}
