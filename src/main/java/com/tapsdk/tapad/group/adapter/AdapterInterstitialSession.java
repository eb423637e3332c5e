/*
 * Interstitial session type; adds no members to AdapterSession.
 */
package com.tapsdk.tapad.group.adapter;

public interface AdapterInterstitialSession extends AdapterSession {
}
