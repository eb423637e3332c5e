package com.tapsdk.tapad.group;

/**
 * 聚合 SDK 初始化配置。DirichletSdk and the composition root read the fields directly.
 */
public final class DirichletAdConfig {
    public final long mMediaId;
    public final String mMediaName;
    public final String mMediaKey;
    public final boolean mIsDebug;
    public final boolean mShakeEnabled;
    public final DirichletAdCustomController mCustomController;
    /**
     * Free-form media data handed on to the networks; this builder sets none.
     */
    public final String data;
    /**
     * The guard reports -9670 when no outcome arrived by then; zero or less waits without limit.
     */
    public final long initTimeoutMs;

    private DirichletAdConfig(Builder builder) {
        mMediaId = builder.mediaId;
        mMediaName = builder.mediaName;
        mMediaKey = builder.mediaKey;
        mIsDebug = builder.debug;
        mShakeEnabled = builder.shakeEnabled;
        mCustomController = builder.customController;
        data = "";
        initTimeoutMs = 15_000L;
    }

    public static final class Builder {
        private long mediaId;
        private String mediaName;
        private String mediaKey;
        private boolean debug;
        private boolean shakeEnabled;
        private DirichletAdCustomController customController;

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

        public Builder enableDebug(boolean debug) {
            this.debug = debug;
            return this;
        }

        public Builder shakeEnabled(boolean shakeEnabled) {
            this.shakeEnabled = shakeEnabled;
            return this;
        }

        /**
         * Without a controller every device permission counts as granted.
         */
        public Builder withCustomController(DirichletAdCustomController customController) {
            this.customController = customController;
            return this;
        }

        public DirichletAdConfig build() {
            return new DirichletAdConfig(this);
        }
    }
}
