/*
 * One type for a native ad that is both interstitial and self-rendered full-screen.
 */
package com.tapsdk.tapad.group.adapter;

public interface AdapterNativeInterstitialSession extends AdapterInterstitialSession, AdapterNativeFullscreenSession {
}
