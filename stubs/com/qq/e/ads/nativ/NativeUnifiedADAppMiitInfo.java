// Stand-in for the GDT ad SDK's app facts of a download ad.
package com.qq.e.ads.nativ;

public final class NativeUnifiedADAppMiitInfo {
    private final String appName;
    private final String versionName;
    private final String authorName;
    private final String privacyAgreement;
    private final String descriptionUrl;
    private final String permissionsUrl;
    private final long packageSizeBytes;

    public NativeUnifiedADAppMiitInfo(String appName, String versionName, String authorName, String privacyAgreement,
                                      String descriptionUrl, String permissionsUrl, long packageSizeBytes) {
        this.appName = appName;
        this.versionName = versionName;
        this.authorName = authorName;
        this.privacyAgreement = privacyAgreement;
        this.descriptionUrl = descriptionUrl;
        this.permissionsUrl = permissionsUrl;
        this.packageSizeBytes = packageSizeBytes;
    }

    public String getAppName() {
        return appName;
    }

    public String getVersionName() {
        return versionName;
    }

    public String getAuthorName() {
        return authorName;
    }

    public String getPrivacyAgreement() {
        return privacyAgreement;
    }

    public String getDescriptionUrl() {
        return descriptionUrl;
    }

    public String getPermissionsUrl() {
        return permissionsUrl;
    }

    public long getPackageSizeBytes() {
        return packageSizeBytes;
    }
}
