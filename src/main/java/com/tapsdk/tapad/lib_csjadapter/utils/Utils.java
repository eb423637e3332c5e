package com.tapsdk.tapad.lib_csjadapter.utils;

import com.bytedance.sdk.openadsdk.TTFeedAd;
import com.bytedance.sdk.openadsdk.TTRewardVideoAd;

import java.util.Map;

/**
 * Reads the CSJ price of an ad and the CSJ app id kept from before Dirichlet.
 */
public class Utils {

    /**
     * No CSJ app id from an earlier, non-Dirichlet integration is kept here, so this is always ""
     * and the ManagerHolder's migration check passes.
     */
    public static String getAppId() {
        return "";
    }

    /**
     * The "price" entry of the ad's media extra info, in cents. Returns 0 for null input, a missing
     * or non-numeric price. Ad types without a case below are probed by reflection for a public
     * no-arg getMediaExtraInfo.
     */
    public static long getCSJPrice(Object adObject) {
        if (adObject == null) return 0;
        Map<?, ?> extra = null;
        if (adObject instanceof TTRewardVideoAd) {
            extra = ((TTRewardVideoAd) adObject).getMediaExtraInfo();
        } else if (adObject instanceof TTFeedAd) {
            extra = ((TTFeedAd) adObject).getMediaExtraInfo();
        } else {
            try {
                Object res = adObject.getClass().getMethod("getMediaExtraInfo").invoke(adObject);
                if (res instanceof Map) extra = (Map<?, ?>) res;
            } catch (Exception ignored) {}
        }
        Object price = extra == null ? null : extra.get("price");
        if (price instanceof Number) {
            return ((Number) price).longValue();
        }
        try {
            return price == null ? 0 : (long) Double.parseDouble(price.toString());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
