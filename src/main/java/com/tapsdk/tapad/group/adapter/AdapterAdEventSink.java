package com.tapsdk.tapad.group.adapter;

import android.view.View;

/**
 * Where a session reports what its ad does. Every event is a no-op by default, so NONE drops
 * them all and an implementer overrides the events it needs. Sizes and counts are bytes, times
 * milliseconds.
 */
public interface AdapterAdEventSink {
    AdapterAdEventSink NONE = new AdapterAdEventSink() {
    };

    default void onShow(View view) {
    }

    default void onClick(View view) {
    }

    default void onCreativeClick(View view) {
    }

    default void onClose() {
    }

    default void onSkip() {
    }

    default void onRenderFailure(View view, int code, String message) {
    }

    default void onViewAcquired(View view) {
    }

    default void onVideoPrepared() {
    }

    default void onVideoStart() {
    }

    default void onVideoPause() {
    }

    default void onVideoResume() {
    }

    default void onVideoComplete(long durationMs) {
    }

    default void onVideoFailure(int code, String message) {
    }

    default void onRewardVerify(boolean verified, int amount, String name, int errorCode, String errorMessage) {
    }

    default void onDownloadStart(long apkSize, String appName, String fileName) {
    }

    default void onDownloadProgress(long apkSize, long total, long current, String appName, String fileName) {
    }

    default void onDownloadPause(long apkSize, long total, long current, String appName, String fileName) {
    }

    default void onDownloadComplete(long apkSize, long total, String appName, String fileName) {
    }

    default void onDownloadFailure(long apkSize, long total, long current, String appName, String fileName,
                                   int code, String message) {
    }

    default void onInstalled(long apkSize, String appName, String fileName) {
    }
}
