/*
 * Turns a mediation candidate's lifecycle callbacks (views, shows, clicks, closes, downloads,
 * video, rewards and bidding outcomes) into fact maps that are submitted through
 * MediationControlBridge under integer event ids. Each map built here starts from statusFacts,
 * which holds the track id, optional error fields, the activity name and the view size, plus extra
 * telemetry for native-splash sessions. Win and loss methods report one fact at once, then pass a
 * second fact and the ad's own innerWin/innerLoss call to runIfProviderBillingClaimed, which runs
 * them on the main thread only when the runtime core claims billing for that track id. The only
 * instance state is a screenshot effect, which onShow requests and onClose or onDestroy cancel.
 */
package com.tapsdk.tapad.group.ads;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;

import com.tapsdk.tapad.group.AdNetworkType;
import com.tapsdk.tapad.internal.runtime.DirichletRuntime;
import com.tapsdk.tapad.internal.runtime.MediationControlBridge;
import com.tapsdk.tapad.internal.runtime.MediationRuntimeCoreBridge;
import com.tapsdk.tapad.internal.utils.AsyncExecutor;

import java.util.HashMap;
import java.util.Map;

/**
 * Facade for the side-effects produced by a mediation candidate:
 * native-splash screenshot detection plus the tracking/billing facts.
 * Each effect method builds the fact map with {@link #statusFacts}
 * and submits it under an event id.
 */
final class MediationCandidateEffects {
    /**
     * Shared by the show and close/destroy callbacks, so the same instance must receive both for
     * cancel() to reach the request made in onShow.
     */
    private final MediationScreenshotEffect screenshotEffect = new MediationScreenshotEffect();

    public MediationCandidateEffects() {
    }

    /**
     * The claim check always runs on the runtime queue, and the action runs on the main thread
     * only when claimProviderBilling returns true for this track id. winEvent is true for the
     * innerWin/innerLoss callers and false for mediaWin/mediaLoss, and win gives the outcome. A
     * false claim drops the action, so neither the fact under id 24 nor the ad's
     * innerWin/innerLoss call happens.
     */
    private static void runIfProviderBillingClaimed(
            DirichletAd ad,
            boolean winEvent,
            boolean win,
            Runnable action
    ) {
        DirichletRuntime runtime = DirichletRuntime.getInstance();
        Runnable task = () -> {
            if (MediationRuntimeCoreBridge.claimProviderBilling(
                    ad.getTrackId(),
                    winEvent,
                    win
            )) {
                AsyncExecutor.runOnMain(action);
            }
        };
        // Already on the runtime queue: the claim runs inline, before this method returns, instead
        // of being queued behind the current task.
        if (runtime.isOnRuntimeQueue()) {
            task.run();
            return;
        }
        runtime.runOnRuntimeQueue(task);
    }

    /**
     * Example: a null ad gives "" in onDestroy, so this returns false and no destroy fact is sent.
     */
    public static boolean shouldReportDestroy(String trackId) {
        return trackId != null && !trackId.isEmpty();
    }

    /**
     * Returns a new mutable map on each call, so callers can add their own keys. The ad must not
     * be null because its track id is always read. error_code is added only for a non-zero code.
     * error_msg is added when the message is non-empty or the code is non-zero, so (5, null)
     * stores a null error_msg and no hash. error_msg_hash is String.hashCode of a non-empty
     * message. With (0, "") and no activity or view, the map holds only ad_track_id plus any
     * native-splash telemetry.
     */
    public static Map<String, Object> statusFacts(
            DirichletAd ad,
            int errorCode,
            String errorMsg,
            Activity activity,
            View view
    ) {
        HashMap<String, Object> map = new HashMap<>();
        map.put("ad_track_id", ad.getTrackId());
        if (errorCode != 0) {
            map.put("error_code", errorCode);
        }
        if (!TextUtils.isEmpty(errorMsg) || errorCode != 0) {
            map.put("error_msg", errorMsg);
            if (!TextUtils.isEmpty(errorMsg)) {
                map.put("error_msg_hash", errorMsg.hashCode());
            }
        }
        // getComponentName() is checked for null before its class name is read.
        if (activity != null && activity.getComponentName() != null) {
            map.put("activity_name", activity.getComponentName().getClassName());
        }
        if (view != null) {
            // These are measured sizes, so they are 0 if the view has not been measured yet.
            map.put("width", view.getMeasuredWidth());
            map.put("height", view.getMeasuredHeight());
        }
        // Native-splash sessions add their own telemetry, and they are given the same view.
        if (ad instanceof MediationNativeSplashSession) {
            ((MediationNativeSplashSession) ad).addTelemetryFacts(map, view);
        }
        return map;
    }

    public void codebitGetView(DirichletAd adWrapper, View adView) {
        reportCandidateFact(7, getStatusLogMap(adWrapper, 0, "", null, adView));
    }

    public void codebitShow(DirichletAd adWrapper, Activity activity) {
        reportCandidateFact(13, getStatusLogMap(adWrapper, 0, "", activity, null));
    }

    /**
     * Wraps a base status map that has the given error and no activity or view. Callers that lack
     * a value pass 0: onDownloadStart and onInstalled pass 0 for both byte counts, and
     * onDownloadComplete passes 0 for the current bytes.
     */
    private Map<String, Object> getStatusDownloadLogMap(
            DirichletAd adWrapper,
            long apkSize,
            long totalBytes,
            long currentBytes,
            String appName,
            String fileName,
            int errorCode,
            String errorMsg
    ) {
        Map<String, Object> statusLog = getStatusLogMap(adWrapper, errorCode, errorMsg, null, null);
        statusLog.put("download_total_bytes", totalBytes);
        statusLog.put("download_total_curr_bytes", currentBytes);
        statusLog.put("download_app_name", appName);
        statusLog.put("apk_size", apkSize);
        statusLog.put("download_file_name", fileName);
        return statusLog;
    }

    private Map<String, Object> getStatusLogMap(
            DirichletAd adWrapper,
            int errorCode,
            String errorMsg,
            Activity activity,
            View adView
    ) {
        return statusFacts(adWrapper, errorCode, errorMsg, activity, adView);
    }

    /**
     * Fact 9 is reported whether or not billing is claimed. On the claimed path the loss reason
     * goes only into fact 24, and adWrapper.innerLoss gets the scheduler first price, an empty
     * reason, and the buyer name (or "" when the buyer is null).
     */
    public void innerLoss(DirichletAd adWrapper, String reason, AdNetworkType lossToBuyer) {
        reportCandidateFact(9, getStatusLogMap(adWrapper, 0, "", null, null));
        runIfProviderBillingClaimed(adWrapper, true, false, () -> {
            // The map is rebuilt when the action runs, because the earlier map has already been
            // submitted.
            Map<String, Object> statusLog = getStatusLogMap(adWrapper, 0, "", null, null);
            statusLog.put("is_win", Boolean.FALSE);
            statusLog.put("loss_reason", reason);
            statusLog.put("win_bidder", lossToBuyer == null ? "" : lossToBuyer.getName());
            reportCandidateFact(24, statusLog);
            adWrapper.innerLoss(adWrapper.schedulerFirstPrice(), "", lossToBuyer == null ? "" : lossToBuyer.getName());
        });
    }

    /**
     * Fact 14 is reported at once. If billing is claimed, the ad is told it won, with the
     * scheduler's second and original prices and the awardee name ("" for null).
     */
    public void innerWin(DirichletAd adWrapper, AdNetworkType awardedTo) {
        reportCandidateFact(14, getStatusLogMap(adWrapper, 0, "", null, null));
        runIfProviderBillingClaimed(adWrapper, true, true, () -> {
            Map<String, Object> statusLog = getStatusLogMap(adWrapper, 0, "", null, null);
            statusLog.put("is_win", Boolean.TRUE);
            reportCandidateFact(24, statusLog);
            adWrapper.innerWin(
                    adWrapper.schedulerSecondPrice(),
                    adWrapper.schedulerOriginalPrice(),
                    awardedTo == null ? "" : awardedTo.getName()
            );
        });
    }

    /**
     * Fact 32 turns a null reason or bidder into "", but fact 24 and adWrapper.innerLoss get the
     * raw values, which may be null. priceCents is recorded as win_price in fact 32 and as
     * first_price in fact 24.
     */
    public void mediaLoss(DirichletAd adWrapper, long priceCents, String reason, String winBidder) {
        Map<String, Object> mediaLossLog = getStatusLogMap(adWrapper, 0, "", null, null);
        mediaLossLog.put("win_price", priceCents);
        mediaLossLog.put("loss_reason", reason == null ? "" : reason);
        mediaLossLog.put("win_bidder", winBidder == null ? "" : winBidder);
        reportCandidateFact(32, mediaLossLog);
        runIfProviderBillingClaimed(adWrapper, false, false, () -> {
            Map<String, Object> statusLog = getStatusLogMap(adWrapper, 0, "", null, null);
            statusLog.put("is_win", Boolean.FALSE);
            statusLog.put("first_price", priceCents);
            statusLog.put("win_bidder", winBidder);
            statusLog.put("loss_reason", reason);
            reportCandidateFact(24, statusLog);
            adWrapper.innerLoss(priceCents, reason, winBidder);
        });
    }

    /**
     * originalPriceCents is reported as second_price in both facts and becomes the first argument
     * of innerWin. The scheduler's original price is the second argument, with an empty awardee.
     */
    public void mediaWin(DirichletAd adWrapper, long originalPriceCents) {
        Map<String, Object> statusLog = getStatusLogMap(adWrapper, 0, "", null, null);
        statusLog.put("second_price", originalPriceCents);
        reportCandidateFact(33, statusLog);
        runIfProviderBillingClaimed(adWrapper, false, true, () -> {
            Map<String, Object> billingLog = getStatusLogMap(adWrapper, 0, "", null, null);
            billingLog.put("is_win", Boolean.TRUE);
            billingLog.put("second_price", originalPriceCents);
            reportCandidateFact(24, billingLog);
            adWrapper.innerWin(originalPriceCents, adWrapper.schedulerOriginalPrice(), "");
        });
    }

    /**
     * Uses event id 40, the same id as onClose, but does not cancel the screenshot or destroy the
     * ad.
     */
    public void onAdTimeOver(DirichletAd adWrapper) {
        reportCandidateFact(40, getStatusLogMap(adWrapper, 0, "", null, null));
    }

    public void onClick(DirichletAd adWrapper, View adView) {
        reportCandidateFact(39, getStatusLogMap(adWrapper, 0, "", null, adView));
    }

    /**
     * Order matters here: the pending screenshot is cancelled first, and the close fact is built
     * before destroy() runs, so it reads the ad as it was before destroy.
     */
    public void onClose(DirichletAd adWrapper) {
        screenshotEffect.cancel();
        reportCandidateFact(40, getStatusLogMap(adWrapper, 0, "", null, null));
        adWrapper.destroy();
    }

    /**
     * Shares event id 39 with onClick and is told apart from it only by is_creative.
     */
    public void onCreativeClick(DirichletAd adWrapper, View creativeView) {
        Map<String, Object> statusLog = getStatusLogMap(adWrapper, 0, "", null, creativeView);
        statusLog.put("is_creative", Boolean.TRUE);
        reportCandidateFact(39, statusLog);
    }

    /**
     * The screenshot is cancelled even for a null ad or an empty track id, and only the fact is
     * skipped in those cases. This is the only method here that accepts a null adWrapper.
     */
    public void onDestroy(DirichletAd adWrapper) {
        screenshotEffect.cancel();
        String trackId = adWrapper == null ? "" : adWrapper.getTrackId();
        if (!shouldReportDestroy(trackId)) {
            return;
        }
        reportCandidateFact(15, getStatusLogMap(adWrapper, 0, "", null, null));
    }

    public void onDownloadCancel(DirichletAd adWrapper) {
        reportCandidateFact(29, getStatusLogMap(adWrapper, 0, "", null, null));
    }

    public void onDownloadComplete(
            DirichletAd adWrapper,
            long apkSize,
            long totalBytes,
            String appName,
            String fileName
    ) {
        reportCandidateFact(
                42,
                getStatusDownloadLogMap(adWrapper, apkSize, totalBytes, 0, appName, fileName, 0, "")
        );
    }

    public void onDownloadConfirm(DirichletAd adWrapper) {
        reportCandidateFact(30, getStatusLogMap(adWrapper, 0, "", null, null));
    }

    public void onDownloadError(
            DirichletAd adWrapper,
            long apkSize,
            long totalBytes,
            long currentBytes,
            String appName,
            String fileName,
            int errorCode,
            String errorMsg
    ) {
        reportCandidateFact(
                41,
                getStatusDownloadLogMap(adWrapper, apkSize, totalBytes, currentBytes, appName, fileName, errorCode, errorMsg)
        );
    }

    public void onDownloadPause(
            DirichletAd adWrapper,
            long apkSize,
            long totalBytes,
            long currentBytes,
            String appName,
            String fileName
    ) {
        reportCandidateFact(
                43,
                getStatusDownloadLogMap(adWrapper, apkSize, totalBytes, currentBytes, appName, fileName, 0, "")
        );
    }

    public void onDownloadStart(DirichletAd adWrapper, long apkSize, String appName, String fileName) {
        reportCandidateFact(
                44,
                getStatusDownloadLogMap(adWrapper, apkSize, 0, 0, appName, fileName, 0, "")
        );
    }

    public void onDownloadWindowConfirm(DirichletAd adWrapper) {
        reportCandidateFact(31, getStatusLogMap(adWrapper, 0, "", null, null));
    }

    public void onInstalled(DirichletAd adWrapper, long apkSize, String appName, String fileName) {
        reportCandidateFact(
                45,
                getStatusDownloadLogMap(adWrapper, apkSize, 0, 0, appName, fileName, 0, "")
        );
    }

    /**
     * value is added only when availableSize is non-null, and a null reason is stored as "".
     */
    public void onInvalidShow(DirichletAd adWrapper, View adView, String invalidReason, Object availableSize) {
        Map<String, Object> statusLog = getStatusLogMap(adWrapper, 0, "", null, adView);
        statusLog.put("invalid_reason", invalidReason == null ? "" : invalidReason);
        if (availableSize != null) {
            statusLog.put("value", availableSize);
        }
        reportCandidateFact(76, statusLog);
    }

    public void onItemClick(DirichletAd adWrapper, View clickView) {
        reportCandidateFact(46, getStatusLogMap(adWrapper, 0, "", null, clickView));
    }

    public void onItemElseClick(DirichletAd adWrapper, View clickView) {
        reportCandidateFact(47, getStatusLogMap(adWrapper, 0, "", null, clickView));
    }

    public void onItemShow(DirichletAd adWrapper, View showView) {
        reportCandidateFact(48, getStatusLogMap(adWrapper, 0, "", null, showView));
    }

    public void onRenderFail(DirichletAd adWrapper, View failedView, int errorCode, String errorMsg) {
        reportCandidateFact(49, getStatusLogMap(adWrapper, errorCode, errorMsg, null, failedView));
    }

    public void onRenderSuccess(DirichletAd adWrapper, View successView) {
        reportCandidateFact(50, getStatusLogMap(adWrapper, 0, "", null, successView));
    }

    /**
     * Error fields follow the rules in statusFacts, and reward_source is added only when it is
     * non-empty.
     */
    public void onRewardVerify(
            DirichletAd adWrapper,
            boolean rewardVerify,
            int rewardAmount,
            String rewardName,
            int errorCode,
            String errorMsg,
            String rewardSource
    ) {
        Map<String, Object> statusLog = getStatusLogMap(adWrapper, errorCode, errorMsg, null, null);
        statusLog.put("reward_name", rewardName);
        statusLog.put("reward_amount", rewardAmount);
        statusLog.put("reward_verify", rewardVerify);
        if (!TextUtils.isEmpty(rewardSource)) {
            statusLog.put("reward_source", rewardSource);
        }
        reportCandidateFact(28, statusLog);
    }

    /**
     * The fact is submitted before the screenshot request for the same view, so onClose or
     * onDestroy can later cancel it.
     */
    public void onShow(DirichletAd adWrapper, View showView) {
        reportCandidateFact(51, getStatusLogMap(adWrapper, 0, "", null, showView));
        screenshotEffect.request(adWrapper, showView);
    }

    public void onSkip(DirichletAd adWrapper) {
        reportCandidateFact(53, getStatusLogMap(adWrapper, 0, "", null, null));
    }

    public void onVideoComplete(DirichletAd adWrapper, long videoDuration) {
        Map<String, Object> statusLog = getStatusLogMap(adWrapper, 0, "", null, null);
        statusLog.put("video_duration", videoDuration);
        reportCandidateFact(54, statusLog);
    }

    public void onVideoError(DirichletAd adWrapper, int errorCode, String errorMsg) {
        reportCandidateFact(55, getStatusLogMap(adWrapper, errorCode, errorMsg, null, null));
    }

    public void onVideoPause(DirichletAd adWrapper) {
        reportCandidateFact(56, getStatusLogMap(adWrapper, 0, "", null, null));
    }

    public void onVideoPrepared(DirichletAd adWrapper) {
        reportCandidateFact(57, getStatusLogMap(adWrapper, 0, "", null, null));
    }

    public void onVideoResume(DirichletAd adWrapper) {
        reportCandidateFact(58, getStatusLogMap(adWrapper, 0, "", null, null));
    }

    public void onVideoStart(DirichletAd adWrapper) {
        reportCandidateFact(59, getStatusLogMap(adWrapper, 0, "", null, null));
    }

    /**
     * Every fact built in this class leaves through this method.
     */
    public void reportCandidateFact(int eventCode, Map<String, Object> data) {
        MediationControlBridge.submitCandidateFact(eventCode, data);
    }

    /**
     * For native-splash sessions, the click source is passed to addCoreTriggerFact, which can add
     * to the map before it is submitted under id 61.
     */
    public void selfNativeClick(DirichletAd adWrapper, Activity activity, View child, int source) {
        Map<String, Object> statusLog = getStatusLogMap(adWrapper, 0, "", activity, child);
        if (adWrapper instanceof MediationNativeSplashSession) {
            ((MediationNativeSplashSession) adWrapper).addCoreTriggerFact(statusLog, source);
        }
        reportCandidateFact(61, statusLog);
    }

    public void spaceGetView(DirichletAd adWrapper, View adView) {
        reportCandidateFact(22, getStatusLogMap(adWrapper, 0, "", null, adView));
    }

    public void spaceShow(DirichletAd adWrapper, Activity activity) {
        reportCandidateFact(23, getStatusLogMap(adWrapper, 0, "", activity, null));
    }
}
