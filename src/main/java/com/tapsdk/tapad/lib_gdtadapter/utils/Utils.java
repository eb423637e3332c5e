/*
 * Static helpers for the GDT adapter. They build the maps passed with GDT bidding win and loss
 * notifications, and they read the GDT app id from the SDK manager's fields by reflection.
 */
package com.tapsdk.tapad.lib_gdtadapter.utils;

import com.qq.e.comm.managers.GDTAdSdk;
import com.qq.e.comm.managers.IGDTAdManager;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class Utils {

    private static final String GDT_BIDDER_NAME = "GDT";

    public static Map<String, Object> getWinMap(long secondPrice, long firstPrice) {
        Map<String, Object> priceMap = new HashMap<>();
        // The prices are swapped into GDT's keys, so getWinMap(80, 100) gives
        // {expectCostPrice=100, highestLossPrice=80}.
        priceMap.put("expectCostPrice", firstPrice);
        priceMap.put("highestLossPrice", secondPrice);
        return priceMap;
    }

    public static Map<String, Object> getLossMap(long winPrice, String lossReason, String winnerBidder) {
        Map<String, Object> priceMap = new HashMap<>();
        priceMap.put("winPrice", winPrice);
        // adnId: 1 when the winner is GDT, otherwise 2
        priceMap.put("adnId", Objects.equals(winnerBidder, GDT_BIDDER_NAME) ? 1 : 2);
        priceMap.put("lossReason", 1);
        return priceMap;
    }

    /**
     * Returns the first 10-character String field found on the manager, in the order
     * getDeclaredFields reports the fields. It returns "" when the manager is null or no field
     * matches, and fields that throw while being read are skipped.
     */
    public static String getOldAppId() {
        IGDTAdManager manager = GDTAdSdk.getGDTAdManger();
        if (manager == null) {
            return "";
        }
        // Only fields declared on the manager's own runtime class are scanned, not inherited ones.
        for (Field field : manager.getClass().getDeclaredFields()) {
            try {
                // 允许访问类中私有的成员属性
                field.setAccessible(true);

                // 使得所有属性值都暴露出来,其中包含appId
                Object fieldValue = field.get(manager);
                if (fieldValue instanceof String) {
                    // 按长度为10的string识别appId,过滤掉其它无用string
                    if (((String) fieldValue).length() == 10) {
                        return ((String) fieldValue);
                    }
                }
            } catch (Exception ignored) {
            }
        }
        return "";
    }
}
