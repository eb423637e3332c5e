package com.tapsdk.tapad.group.adapter;

/**
 * What every load asks of a network: the network's placement id, how many ads (one) and whether
 * it is a preload (never).
 */
public final class AdapterLoadRequest {
    private final String placementId;
    private final int adCount;
    private final boolean preload;

    private AdapterLoadRequest(Builder builder) {
        placementId = builder.placementId;
        adCount = 1;
        preload = false;
    }

    public String getPlacementId() {
        return placementId;
    }

    public int getAdCount() {
        return adCount;
    }

    public boolean isPreload() {
        return preload;
    }

    public static final class Builder {
        private String placementId = "";

        public Builder setPlacementId(String placementId) {
            this.placementId = placementId == null ? "" : placementId;
            return this;
        }

        public AdapterLoadRequest build() {
            return new AdapterLoadRequest(this);
        }
    }
}
