// Stand-in for the TopOn (AnyThink) ad SDK's description of the ad a callback is about.
package com.anythink.core.api;

public class ATAdInfo {
    private final String placementId;
    private final int adNumber;

    public ATAdInfo(String placementId, int adNumber) {
        this.placementId = placementId;
        this.adNumber = adNumber;
    }

    @Override
    public String toString() {
        return "ATAdInfo{placementId=" + placementId + ", ad=" + adNumber + "}";
    }
}
