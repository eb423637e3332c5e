// Stand-in for the compliance (age check) module of the sign-in/analytics SDK
// (com.taptap.sdk.compliance): no screen and no network; every startup passes the check and is
// answered with the code for a passed check; exit ends the session.
package com.taptap.sdk.compliance

import android.app.Activity
import android.util.Log

interface TapTapComplianceCallback {
    fun onComplianceResult(code: Int, extra: Map<String, Any>?)
}

object TapTapCompliance {
    private const val CODE_PASSED = 500

    private var callback: TapTapComplianceCallback? = null
    private var userId: String? = null

    @Synchronized
    fun registerComplianceCallback(callback: TapTapComplianceCallback) {
        this.callback = callback
    }

    @Synchronized
    fun startup(activity: Activity, userId: String) {
        this.userId = userId
        Log.i("TapTapCompliance", "${activity.localClassName}: $userId passed")
        callback?.onComplianceResult(CODE_PASSED, mapOf("user_id" to userId))
    }

    @Synchronized
    fun exit() {
        Log.i("TapTapCompliance", "session of $userId ended")
        userId = null
    }
}
