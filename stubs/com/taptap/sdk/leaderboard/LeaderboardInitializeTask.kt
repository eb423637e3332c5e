// Stand-in for the leaderboard module's init step of the sign-in/analytics SDK
// (com.taptap.sdk.leaderboard): the SDK options the leaderboard screens use, those of init until
// set here.
package com.taptap.sdk.leaderboard

import com.taptap.sdk.core.TapTapSdkOptions
import com.taptap.sdk.kit.internal.TapTapKit

object LeaderboardInitializeTask {
    private var options: TapTapSdkOptions? = null

    var sdkOptions: TapTapSdkOptions
        get() = options ?: TapTapKit.sdkOptions
        set(value) {
            options = value
        }
}
