/*
 * Stand-in for Google Analytics' HitBuilders (see GoogleAnalytics): builds a hit as a map of its fields.
 */
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {

    public static class ScreenViewBuilder {
        private final Map<String, String> mFields = new HashMap<>();

        public ScreenViewBuilder setCustomDimension(int index, String dimension) {
            mFields.put("cd" + index, dimension);
            return this;
        }

        public Map<String, String> build() {
            mFields.put("type", "screenview");
            return new HashMap<>(mFields);
        }
    }

    public static class EventBuilder {
        private final Map<String, String> mFields = new HashMap<>();

        public EventBuilder setCategory(String category) {
            mFields.put("category", category);
            return this;
        }

        public EventBuilder setAction(String action) {
            mFields.put("action", action);
            return this;
        }

        public EventBuilder setLabel(String label) {
            mFields.put("label", label);
            return this;
        }

        public EventBuilder setValue(Long value) {
            mFields.put("value", String.valueOf(value));
            return this;
        }

        public Map<String, String> build() {
            mFields.put("type", "event");
            return new HashMap<>(mFields);
        }
    }
}
