// Stand-in for the direct (TapAd) network SDK's init config: keeps what it is given.
package com.tapsdk.tapad;

public final class TapAdConfig {
    private final long mediaId;
    private final String mediaName;
    private final String mediaKey;
    private final String data;

    private TapAdConfig(Builder builder) {
        mediaId = builder.mediaId;
        mediaName = builder.mediaName;
        mediaKey = builder.mediaKey;
        data = builder.data;
    }

    public long getMediaId() {
        return mediaId;
    }

    public String getMediaKey() {
        return mediaKey;
    }

    public static final class Builder {
        private long mediaId;
        private String mediaName;
        private String mediaKey;
        private String data;

        public Builder withMediaId(long mediaId) {
            this.mediaId = mediaId;
            return this;
        }

        public Builder withMediaName(String mediaName) {
            this.mediaName = mediaName;
            return this;
        }

        public Builder withMediaKey(String mediaKey) {
            this.mediaKey = mediaKey;
            return this;
        }

        public Builder withData(String data) {
            this.data = data;
            return this;
        }

        /**
         * This and the following setters up to build ignore their argument in this stub, unlike
         * the TapAd SDK, whose builder keeps them in the config.
         */
        public Builder enableDebug(boolean debug) {
            return this;
        }

        public Builder withMediaVersion(String mediaVersion) {
            return this;
        }

        public Builder withGameChannel(String gameChannel) {
            return this;
        }

        public Builder withTapClientId(String tapClientId) {
            return this;
        }

        public Builder withCustomController(TapAdCustomController controller) {
            return this;
        }

        public Builder withAggregationChannel(String channel) {
            return this;
        }

        public Builder shakeEnabled(boolean enabled) {
            return this;
        }

        public TapAdConfig build() {
            return new TapAdConfig(this);
        }
    }
}
