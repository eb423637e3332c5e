package com.tapsdk.tapad.group.adapter;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class AdapterAdMetadata {
    private AdapterAdMetadata() {
    }

    /**
     * A copy of the network's extra info that the caller may keep: null gives an empty map, and
     * entries with a null key or value are dropped.
     */
    public static Map<String, Object> fromProvider(Map<String, ?> providerExtra) {
        if (providerExtra == null || providerExtra.isEmpty()) {
            return Collections.emptyMap();
        }
        Map<String, Object> metadata = new HashMap<>();
        for (Map.Entry<String, ?> entry : providerExtra.entrySet()) {
            if (entry.getKey() != null && entry.getValue() != null) {
                metadata.put(entry.getKey(), entry.getValue());
            }
        }
        return Collections.unmodifiableMap(metadata);
    }
}
