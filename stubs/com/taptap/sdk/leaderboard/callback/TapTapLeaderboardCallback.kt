// Stand-in for the leaderboard callbacks of the sign-in/analytics SDK (com.taptap.sdk.leaderboard):
// the screen events and the answer of one request.
package com.taptap.sdk.leaderboard.callback

interface TapTapLeaderboardCallback {
    fun onLeaderboardResult(code: Int, message: String)
}

abstract class TapTapLeaderboardResponseCallback<T> {
    abstract fun onSuccess(data: T)
    abstract fun onFailure(code: Int, message: String)
}
