package com.tapsdk.tapad.group.adapter;

/**
 * What every load asks of a network: the network's placement id, how many ads, and whether it is
 * a preload.
 */
public final class AdapterLoadRequest {
    private final String placementId;
    private final int adCount;
    private final boolean preload;

    private AdapterLoadRequest(Builder builder) {
        placementId = builder.placementId;
        adCount = builder.adCount;
        preload = builder.preload;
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
        private int adCount = 1;
        private boolean preload;

        public Builder setPlacementId(String placementId) {
            this.placementId = placementId == null ? "" : placementId;
            return this;
        }

        public Builder setAdCount(int adCount) {
            this.adCount = adCount;
            return this;
        }

        public Builder setPreload(boolean preload) {
            this.preload = preload;
            return this;
        }

        public AdapterLoadRequest build() {
            return new AdapterLoadRequest(this);
        }
    }
}
