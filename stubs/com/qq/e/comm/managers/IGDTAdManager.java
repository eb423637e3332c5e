// Stand-in for the GDT ad SDK's manager: holds the app id the SDK was initialised with.
package com.qq.e.comm.managers;

public final class IGDTAdManager {
    final String appId;

    IGDTAdManager(String appId) {
        this.appId = appId;
    }
}
