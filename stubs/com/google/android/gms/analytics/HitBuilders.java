// Stand-in for Google Analytics' HitBuilders (no registry serves Google Play services): builds a
// hit as a map of Measurement Protocol parameters (&t hit type, &ec/&ea/&el/&ev for events).
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {

    public static class ScreenViewBuilder {
        public Map<String, String> build() {
            Map<String, String> hit = new HashMap<>();
            hit.put("&t", "screenview");
            return hit;
        }
    }

    public static class EventBuilder {
        private final Map<String, String> mHit = new HashMap<>();

        public EventBuilder() {
            mHit.put("&t", "event");
        }

        public EventBuilder setCategory(String category) {
            return set("&ec", category);
        }

        public EventBuilder setAction(String action) {
            return set("&ea", action);
        }

        public EventBuilder setLabel(String label) {
            return set("&el", label);
        }

        public EventBuilder setValue(long value) {
            return set("&ev", Long.toString(value));
        }

        public Map<String, String> build() {
            return new HashMap<>(mHit);
        }

        private EventBuilder set(String key, String value) {
            if (value == null) {
                mHit.remove(key);
            } else {
                mHit.put(key, value);
            }
            return this;
        }
    }
}
