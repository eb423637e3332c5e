/*
 * Answers, one method per kind of device data, whether the ad networks may use it. The init config
 * factory copies these answers into each network's init config, using a plain instance when the
 * media supplies no controller.
 */
package com.tapsdk.tapad.group;

/**
 * 媒体对设备信息使用的授权。Every permission is granted unless the media overrides it.
 */
public abstract class DirichletAdCustomController {

    /** 是否允许读取应用列表。 */
    public boolean alist() {
        return true;
    }

    /**
     * Read by the init config factory for the coarse Wi-Fi location switch of every network
     * config.
     */
    public boolean isCanUseLocation() {
        return true;
    }

    public boolean isCanUsePhoneState() {
        return true;
    }

    public boolean isCanUseWifiState() {
        return true;
    }

    public boolean isCanUseWriteExternal() {
        return true;
    }

    public boolean isCanUseSensor() {
        return true;
    }

    public boolean isCanUseOaid() {
        return true;
    }

    public boolean isCanUseAndroidId() {
        return true;
    }

    public boolean isCanUseSsid() {
        return true;
    }

    public boolean isCanUsePhoneMacAddress() {
        return true;
    }

    public boolean isCanUseBssid() {
        return true;
    }
}
