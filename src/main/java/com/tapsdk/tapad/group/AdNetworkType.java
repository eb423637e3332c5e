package com.tapsdk.tapad.group;

/**
 * Ad networks by the network_type value the mediation settings use. The names are the bidder
 * names the adapters compare with.
 */
public enum AdNetworkType {
    AD_UNKOWN(0, "UNKNOWN"),
    AD_TAP(1, "TAP"),
    AD_CSJ(2, "CSJ"),
    AD_GDT(3, "GDT"),
    AD_BD(4, "BD");

    private final int value;
    private final String name;

    AdNetworkType(int value, String name) {
        this.value = value;
        this.name = name;
    }

    public int getValue() {
        return value;
    }

    public String getName() {
        return name;
    }

    /**
     * Unknown values give AD_UNKOWN, never null.
     */
    public static AdNetworkType getAdNetworkForValue(int value) {
        for (AdNetworkType type : values()) {
            if (type.value == value) return type;
        }
        return AD_UNKOWN;
    }
}
