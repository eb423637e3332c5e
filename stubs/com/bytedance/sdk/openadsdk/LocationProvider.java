// Stand-in for the CSJ ad SDK's location the app may hand it.
package com.bytedance.sdk.openadsdk;

public interface LocationProvider {
    double getLatitude();

    double getLongitude();
}
