// Stand-in for the Google Analytics tracker (see GoogleAnalytics): keeps its parameters and the
// hits sent through it in memory.
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tracker {
    private final Map<String, String> params = new HashMap<>();
    private final List<Map<String, String>> hits = new ArrayList<>();

    Tracker(String trackingId) {
        params.put("&tid", trackingId);
    }

    public void setScreenName(String screenName) {
        set("&cd", screenName);
    }

    public synchronized void set(String key, String value) {
        if (value == null) {
            params.remove(key);
        } else {
            params.put(key, value);
        }
    }

    public void setAnonymizeIp(boolean anonymize) {
        set("&aip", anonymize ? "1" : null);
    }

    /** Records one hit: the tracker's parameters overlaid with the given ones. */
    public synchronized void send(Map<String, String> hitParams) {
        Map<String, String> hit = new HashMap<>(params);
        hit.putAll(hitParams);
        hits.add(hit);
    }

    synchronized void clearHits() {
        hits.clear();
    }
}
