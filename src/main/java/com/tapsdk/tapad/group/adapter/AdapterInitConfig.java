/*
 * Carries one network's init settings as a value that cannot change once built. The Builder
 * mutates one private instance in place, and build hands out a clone of it. toBuilder clones
 * before editing, so neither a built config nor the source of toBuilder changes afterwards. The
 * factory builds configs this way and replaces publisher values this way.
 */
package com.tapsdk.tapad.group.adapter;

import com.tapsdk.tapad.TapAdCustomController;

/**
 * What a network's ManagerHolder reads at init: the network's own app id, name and key, the
 * media's data and privacy switches. Built with {@link Builder}; strings are never null, the
 * location and the direct network's privacy controller may be.
 */
public final class AdapterInitConfig implements Cloneable {
    /**
     * String fields start as "" and the setters map null to "", keeping the non-null rule from
     * construction onwards.
     */
    private String mediaId = "";
    private String mediaName = "";
    private String mediaKey = "";
    private String data = "";
    private String tapClientId = "";
    private String oaid = "";
    private String imei = "";
    /**
     * Numbers default to 0 and booleans to false until a setter changes them.
     */
    private int theme;
    private int directDownloadNetworkType;
    private long channel;
    private boolean debug;
    private boolean allowShowNotify;
    private boolean supportMultiProcess;
    private boolean canUseCoarseWifiLocation;
    private boolean canUseWifiState;
    private boolean canGetInstallList;
    private boolean canUsePhoneState;
    private boolean canUseWriteExternal;
    private boolean canUseAndroidId;
    private boolean canUseRecordAudio;
    private boolean canUseSensor;
    private boolean personalizedAdEnabled;
    private boolean soate;
    private boolean enableShake;
    private AdapterLocation location;
    /**
     * The init config factory sets this only for the direct network; for other networks it stays
     * null.
     */
    private TapAdCustomController rawPrivacyController;

    /**
     * Private, so instances come only from the Builder or from clone.
     */
    private AdapterInitConfig() {
    }

    public String getMediaId() {
        return mediaId;
    }

    public String getMediaName() {
        return mediaName;
    }

    public String getMediaKey() {
        return mediaKey;
    }

    public String getData() {
        return data;
    }

    public String getTapClientId() {
        return tapClientId;
    }

    public String getOaid() {
        return oaid;
    }

    public String getImei() {
        return imei;
    }

    public int getTheme() {
        return theme;
    }

    public int getDirectDownloadNetworkType() {
        return directDownloadNetworkType;
    }

    public long getChannel() {
        return channel;
    }

    public boolean isDebug() {
        return debug;
    }

    public boolean isAllowShowNotify() {
        return allowShowNotify;
    }

    public boolean isSupportMultiProcess() {
        return supportMultiProcess;
    }

    public boolean isCanUseCoarseWifiLocation() {
        return canUseCoarseWifiLocation;
    }

    public boolean isCanUseWifiState() {
        return canUseWifiState;
    }

    public boolean isCanGetInstallList() {
        return canGetInstallList;
    }

    public boolean isCanUsePhoneState() {
        return canUsePhoneState;
    }

    public boolean isCanUseWriteExternal() {
        return canUseWriteExternal;
    }

    public boolean isCanUseAndroidId() {
        return canUseAndroidId;
    }

    public boolean isCanUseRecordAudio() {
        return canUseRecordAudio;
    }

    public boolean isCanUseSensor() {
        return canUseSensor;
    }

    public boolean isPersonalizedAdEnabled() {
        return personalizedAdEnabled;
    }

    public boolean isSoate() {
        return soate;
    }

    public boolean isEnableShake() {
        return enableShake;
    }

    public AdapterLocation getLocation() {
        return location;
    }

    public TapAdCustomController getRawPrivacyController() {
        return rawPrivacyController;
    }

    /**
     * A builder that starts from this config's values.
     */
    public Builder toBuilder() {
        // Copies first, so the builder's setters never touch this config.
        return new Builder(copy());
    }

    /**
     * Shallow clone: strings and primitives are copied, while the location and controller
     * references are shared with the copy.
     */
    private AdapterInitConfig copy() {
        try {
            return (AdapterInitConfig) clone();
        } catch (CloneNotSupportedException e) {
            // Cannot happen, because the class implements Cloneable.
            throw new AssertionError(e);
        }
    }

    public static final class Builder {
        private final AdapterInitConfig config;

        public Builder() {
            // Starts from a fresh config holding the defaults.
            this(new AdapterInitConfig());
        }

        /**
         * toBuilder passes a copy here, never the config it was called on.
         */
        private Builder(AdapterInitConfig config) {
            this.config = config;
        }

        public Builder setMediaId(String value) {
            // Null becomes "" so that getMediaId never returns null; the other string setters do
            // the same.
            config.mediaId = value == null ? "" : value;
            return this;
        }

        public Builder setMediaName(String value) {
            config.mediaName = value == null ? "" : value;
            return this;
        }

        public Builder setMediaKey(String value) {
            config.mediaKey = value == null ? "" : value;
            return this;
        }

        public Builder setData(String value) {
            config.data = value == null ? "" : value;
            return this;
        }

        public Builder setDebug(boolean value) {
            config.debug = value;
            return this;
        }

        public Builder setAllowShowNotify(boolean value) {
            config.allowShowNotify = value;
            return this;
        }

        public Builder setCanUseCoarseWifiLocation(boolean value) {
            config.canUseCoarseWifiLocation = value;
            return this;
        }

        public Builder setCanUseWifiState(boolean value) {
            config.canUseWifiState = value;
            return this;
        }

        public Builder setCanGetInstallList(boolean value) {
            config.canGetInstallList = value;
            return this;
        }

        public Builder setCanUsePhoneState(boolean value) {
            config.canUsePhoneState = value;
            return this;
        }

        public Builder setCanUseWriteExternal(boolean value) {
            config.canUseWriteExternal = value;
            return this;
        }

        public Builder setCanUseAndroidId(boolean value) {
            config.canUseAndroidId = value;
            return this;
        }

        public Builder setCanUseSensor(boolean value) {
            config.canUseSensor = value;
            return this;
        }

        public Builder setPersonalizedAdEnabled(boolean value) {
            config.personalizedAdEnabled = value;
            return this;
        }

        public Builder setEnableShake(boolean value) {
            config.enableShake = value;
            return this;
        }

        /**
         * Stored by reference; null is accepted.
         */
        public Builder setRawPrivacyController(TapAdCustomController value) {
            config.rawPrivacyController = value;
            return this;
        }

        public AdapterInitConfig build() {
            // Returns a copy, so the builder can keep changing and building. For example,
            // setDebug(true).build() followed by setDebug(false).build() leaves the first config
            // with debug still true.
            return config.copy();
        }
    }
}
