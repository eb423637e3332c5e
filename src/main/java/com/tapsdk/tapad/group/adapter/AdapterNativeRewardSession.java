/*
 * One type for a native ad that is both reward and self-rendered full-screen.
 */
package com.tapsdk.tapad.group.adapter;

public interface AdapterNativeRewardSession extends AdapterRewardSession, AdapterNativeFullscreenSession {
}
