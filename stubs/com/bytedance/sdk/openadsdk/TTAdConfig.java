// Stand-in for the CSJ ad SDK's init config: keeps the app id, name and data it is given.
package com.bytedance.sdk.openadsdk;

/**
 * Only the app id, app name and data are kept. Each other builder setter ignores its argument,
 * unlike the SDK's builder, which carries those settings into its config.
 */
public final class TTAdConfig {
    final String appId;
    final String appName;
    String data;

    private TTAdConfig(Builder builder) {
        appId = builder.appId;
        appName = builder.appName;
        data = builder.data;
    }

    public static final class Builder {
        private String appId;
        private String appName;
        private String data;

        public Builder appId(String appId) {
            this.appId = appId;
            return this;
        }

        public Builder appName(String appName) {
            this.appName = appName;
            return this;
        }

        public Builder data(String data) {
            this.data = data;
            return this;
        }

        public Builder titleBarTheme(int theme) {
            return this;
        }

        public Builder themeStatus(int status) {
            return this;
        }

        public Builder allowShowNotify(boolean allow) {
            return this;
        }

        public Builder debug(boolean debug) {
            return this;
        }

        public Builder useMediation(boolean useMediation) {
            return this;
        }

        public Builder directDownloadNetworkType(int... networkTypes) {
            return this;
        }

        public Builder supportMultiProcess(boolean support) {
            return this;
        }

        public Builder customController(TTCustomController controller) {
            return this;
        }

        public TTAdConfig build() {
            return new TTAdConfig(this);
        }
    }
}
