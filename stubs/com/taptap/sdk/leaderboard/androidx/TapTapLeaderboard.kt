// Stand-in for the leaderboard module of the sign-in/analytics SDK (com.taptap.sdk.leaderboard): no
// screen and no network; each player's best score per board is kept in memory and listed best
// first, a page at a time.
package com.taptap.sdk.leaderboard.androidx

import android.app.Activity
import android.util.Log
import com.taptap.sdk.leaderboard.LeaderboardInitializeTask
import com.taptap.sdk.leaderboard.callback.TapTapLeaderboardCallback
import com.taptap.sdk.leaderboard.callback.TapTapLeaderboardResponseCallback
import com.taptap.sdk.leaderboard.data.request.LeaderboardCollection
import com.taptap.sdk.leaderboard.data.request.SubmitScoresRequest
import com.taptap.sdk.leaderboard.data.response.LeaderboardScore
import com.taptap.sdk.leaderboard.data.response.LeaderboardScoresResponse
import com.taptap.sdk.leaderboard.data.response.SubmitScoresResponse
import com.taptap.sdk.leaderboard.data.response.UserScoreResponse
import com.taptap.sdk.login.TapTapLogin

object TapTapLeaderboard {
    private const val PAGE_SIZE = 20
    private const val CODE_OPENED = 0
    private const val ERROR_BAD_PAGE = 400
    private const val ERROR_NOT_LOGGED_IN = 500102

    private val callbacks = LinkedHashSet<TapTapLeaderboardCallback>()
    /** board id -> player openId -> best score */
    private val boards = mutableMapOf<String, MutableMap<String, Long>>()

    @Synchronized
    fun registerLeaderboardCallback(callback: TapTapLeaderboardCallback) {
        callbacks += callback
    }

    @Synchronized
    fun unregisterLeaderboardCallback(callback: TapTapLeaderboardCallback) {
        callbacks -= callback
    }

    @Synchronized
    fun submitScores(scores: List<SubmitScoresRequest.ScoreItem>, callback: TapTapLeaderboardResponseCallback<SubmitScoresResponse>) {
        val openId = player() ?: return callback.onFailure(ERROR_NOT_LOGGED_IN, "not logged in")
        val items = scores.map { item ->
            val board = boards.getOrPut(item.leaderboardId) { mutableMapOf() }
            val best = board[openId]
            val newBest = best == null || item.score > best
            if (newBest) board[openId] = item.score
            SubmitScoresResponse.Item(item.leaderboardId, SubmitScoresResponse.Score(item.score, newBest, item.score.toString()))
        }
        callback.onSuccess(SubmitScoresResponse(items))
    }

    /** nextPage is the position to list from, as the previous page gave it; null lists from the top. */
    @Synchronized
    fun loadLeaderboardScores(
        leaderboardId: String,
        collection: LeaderboardCollection,
        nextPage: String?,
        periodToken: String?,
        callback: TapTapLeaderboardResponseCallback<LeaderboardScoresResponse>,
    ) {
        player() ?: return callback.onFailure(ERROR_NOT_LOGGED_IN, "not logged in")
        val from = if (nextPage == null) 0 else nextPage.toIntOrNull()?.takeIf { it >= 0 }
            ?: return callback.onFailure(ERROR_BAD_PAGE, "invalid nextPage: $nextPage")
        val ranked = ranking(leaderboardId)
        val next = (from + PAGE_SIZE).takeIf { it < ranked.size }?.toString()
        // The collection and periodToken only reach this log line; the TapTap SDK lists the scores
        // of the given collection and period, while this stub keeps a single all-time board per
        // id.
        Log.i("TapTapLeaderboard", "$leaderboardId ${collection.name} from $from, period ${periodToken ?: "current"}")
        callback.onSuccess(LeaderboardScoresResponse(leaderboardId, ranked.drop(from).take(PAGE_SIZE), next))
    }

    @Synchronized
    fun loadCurrentPlayerLeaderboardScore(
        leaderboardId: String,
        collection: LeaderboardCollection,
        periodToken: String?,
        callback: TapTapLeaderboardResponseCallback<UserScoreResponse>,
    ) {
        val openId = player() ?: return callback.onFailure(ERROR_NOT_LOGGED_IN, "not logged in")
        // As in loadLeaderboardScores, the collection and periodToken only reach the log, so the
        // player's rank comes from the single in-memory board whatever period is asked for.
        Log.i("TapTapLeaderboard", "$leaderboardId ${collection.name} of $openId, period ${periodToken ?: "current"}")
        callback.onSuccess(UserScoreResponse(leaderboardId, ranking(leaderboardId).firstOrNull { it.openId == openId }))
    }

    /** No screen: the registered callbacks hear that the board opened, in the orientation of the options. */
    @Synchronized
    fun openLeaderboard(activity: Activity, leaderboardId: String, collection: String) {
        val answer = if (player() == null) ERROR_NOT_LOGGED_IN to "not logged in" else {
            val orientation = if (LeaderboardInitializeTask.sdkOptions.orientation == 1) "landscape" else "portrait"
            CODE_OPENED to "$leaderboardId ($collection) opened in $orientation"
        }
        Log.i("TapTapLeaderboard", "${activity.localClassName}: ${answer.second}")
        callbacks.toList().forEach { it.onLeaderboardResult(answer.first, answer.second) }
    }

    private fun player() = TapTapLogin.getCurrentTapAccount()?.openId

    private fun ranking(leaderboardId: String) = boards[leaderboardId].orEmpty().entries
        .sortedByDescending { it.value }
        .mapIndexed { index, entry -> LeaderboardScore(index + 1, entry.key, entry.value, entry.value.toString()) }
}
