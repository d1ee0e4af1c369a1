// Stand-in for the AppLovin MAX SDK event service: it records the tracked events.
package com.applovin.sdk;

import java.util.AbstractMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class AppLovinEventService {
    private final List<Map.Entry<String, Map<String, String>>> trackedEvents = new CopyOnWriteArrayList<>();

    public void trackEvent(String event, Map<String, String> parameters) {
        trackedEvents.add(new AbstractMap.SimpleImmutableEntry<>(event, new HashMap<>(parameters)));
    }

    /** The tracked events in order: name and parameters. */
    public List<Map.Entry<String, Map<String, String>>> getTrackedEvents() { return trackedEvents; }
}
