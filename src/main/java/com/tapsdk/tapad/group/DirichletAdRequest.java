package com.tapsdk.tapad.group;

/**
 * 广告请求：the space id names the media's ad space in the mediation settings.
 */
public final class DirichletAdRequest {
    public final long spaceId;

    private DirichletAdRequest(Builder builder) {
        spaceId = builder.spaceId;
    }

    public static final class Builder {
        private long spaceId;

        public Builder withSpaceId(long spaceId) {
            this.spaceId = spaceId;
            return this;
        }

        public DirichletAdRequest build() {
            return new DirichletAdRequest(this);
        }
    }
}
