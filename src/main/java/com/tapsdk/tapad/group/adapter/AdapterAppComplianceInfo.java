/*
 * Immutable value object that an ad's download compliance facts travel in. The constructor takes
 * seven strings and normalises each one once, so every getter returns a non-null string.
 */
package com.tapsdk.tapad.group.adapter;

/**
 * The app facts a download ad must show (name, version, developer and the three links). Null
 * values read as "".
 */
public final class AdapterAppComplianceInfo {
    /**
     * Shared instance for ads that carry no compliance facts; all seven values are empty.
     */
    public static final AdapterAppComplianceInfo EMPTY =
            new AdapterAppComplianceInfo("", "", "", "", "", "", "");

    private final String appName;
    private final String appVersion;
    private final String developerName;
    private final String privacyUrl;
    private final String functionDescUrl;
    private final String permissionUrl;
    private final String extra;

    /**
     * Argument order is name, version, developer, privacy link, function description link,
     * permission link, extra.
     */
    public AdapterAppComplianceInfo(String appName, String appVersion, String developerName,
                                    String privacyUrl, String functionDescUrl, String permissionUrl,
                                    String extra) {
        this.appName = value(appName);
        this.appVersion = value(appVersion);
        this.developerName = value(developerName);
        this.privacyUrl = value(privacyUrl);
        this.functionDescUrl = value(functionDescUrl);
        this.permissionUrl = value(permissionUrl);
        this.extra = value(extra);
    }

    public String getAppName() {
        return appName;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public String getDeveloperName() {
        return developerName;
    }

    public String getPrivacyUrl() {
        return privacyUrl;
    }

    public String getFunctionDescUrl() {
        return functionDescUrl;
    }

    public String getPermissionUrl() {
        return permissionUrl;
    }

    public String getExtra() {
        return extra;
    }

    /**
     * Maps null to "" and keeps any other text, including blank text, unchanged.
     */
    private static String value(String text) {
        return text == null ? "" : text;
    }
}
