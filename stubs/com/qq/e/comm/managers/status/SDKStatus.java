// Stand-in for the GDT ad SDK's version report.
package com.qq.e.comm.managers.status;

public final class SDKStatus {
    private SDKStatus() {
    }

    public static String getIntegrationSDKVersion() {
        return "4.701.1571";
    }
}
