package com.tapsdk.tapad.group.adapter;

import java.util.Map;

/**
 * What every loaded ad offers the core: its events go to the sink, its price and provider
 * metadata feed the auction, and the auction's result goes back through sendWin / sendLoss.
 */
public interface AdapterSession {
    void setEventSink(AdapterAdEventSink sink);

    boolean isValid();

    void destroy();

    long getPrice();

    Map<String, Object> getMetadata();

    void sendWin(long secondPrice, long ownPrice, String awardedTo);

    void sendLoss(long winnerPrice, String reason, String winnerBidder);
}
