/*
 * Static helpers for bidding. Two builders produce the ordered maps passed to the SplashAd
 * biddingSuccess and biddingFail calls. getBDPrice reads the ECPM level string from several ad
 * types and parses it into a long. LinkedHashMap keeps entries in insertion order.
 */
package com.tapsdk.tapad.lib_bdadapter.utils;

import android.text.TextUtils;

import java.util.LinkedHashMap;

public class Utils {

    public static LinkedHashMap<String, Object> getWinInfo(long win_ecpm, String lossReason, String ownerAdn){
        // Bidder names are matched exactly and case-sensitively, so for example "gdt" or "KS"
        // falls through to the default code 10.
        int winner_adn = 0;
        switch (ownerAdn) {
            case "GDT":
                winner_adn = 2;
                break;
            case "CSJ":
                winner_adn = 1;
                break;
            case "ks":
                winner_adn = 3;
                break;
            case "jd":
                winner_adn = 8;
                break;
            default:
                winner_adn = 10;
        }
        LinkedHashMap win_info = new LinkedHashMap<String, Object>();
        // The price is stored as a decimal string, e.g. 1500 becomes "1500". ad_time is epoch
        // seconds from integer division, e.g. 12345 ms becomes 12.
        win_info.put("ecpm",win_ecpm+"");//竞价胜利者价格
        win_info.put("adn",winner_adn);//竞价胜利者ADN
        win_info.put("ad_t",7);//竞价胜利者广告形式
        win_info.put("ad_time",System.currentTimeMillis()/1000);//广告下发时间（单位秒）
        win_info.put("bid_t",3);//竞价策略
        win_info.put("reason",203);
        return  win_info;
    }

    public static LinkedHashMap<String, Object> getSecondInfo(long win_ecpm, long second_ecpm){
        LinkedHashMap win_info = new LinkedHashMap<String, Object>();
        // The ecpm entry holds the second price as a string; adn is fixed at 10, and ad_t and
        // bid_t match the values in getWinInfo.
        win_info.put("ecpm",second_ecpm+"");//竞价第二名价格
        win_info.put("adn",10);//竞价胜利者ADN
        win_info.put("ad_t",7);//竞价胜利者广告形式
        win_info.put("ad_time",System.currentTimeMillis()/1000);//广告下发时间（单位秒）
        win_info.put("bid_t",3);//竞价策略
        return  win_info;
    }

    public static String getAppId(){
        return "";
    }

    /**
     * Returns 0 for null input, unrecognised objects, a null or empty level string, and
     * non-numeric text.
     */
    public static long getBDPrice(Object adObject) {
        if (adObject == null) return 0;
        try {
            String ecpmStr = null;


            if (adObject instanceof com.baidu.mobads.sdk.api.SplashAd) {
                ecpmStr = ((com.baidu.mobads.sdk.api.SplashAd) adObject).getECPMLevel();
            } else if (adObject instanceof com.baidu.mobads.sdk.api.RewardVideoAd) {
                ecpmStr = ((com.baidu.mobads.sdk.api.RewardVideoAd) adObject).getECPMLevel();
            } else if (adObject instanceof com.baidu.mobads.sdk.api.ExpressResponse) {
                ecpmStr = ((com.baidu.mobads.sdk.api.ExpressResponse) adObject).getECPMLevel();
            } else if (adObject instanceof com.baidu.mobads.sdk.api.NativeResponse) {
                ecpmStr = ((com.baidu.mobads.sdk.api.NativeResponse) adObject).getECPMLevel();
            } else {
                // Reflection handles other types that expose a public no-argument getECPMLevel.
                // Any reflection failure, or a result that is not a String, leaves ecpmStr null
                // and the method returns 0.
                try {
                    java.lang.reflect.Method m = adObject.getClass().getMethod("getECPMLevel");
                    Object res = m.invoke(adObject);
                    if (res instanceof String) ecpmStr = (String) res;
                } catch (Exception ignored) {}
            }

            if (!TextUtils.isEmpty(ecpmStr)) {
                // "85" parses to 85, while "12.5" throws NumberFormatException, which the catch
                // below turns into 0.
                return Long.parseLong(ecpmStr);
            }
            return 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
