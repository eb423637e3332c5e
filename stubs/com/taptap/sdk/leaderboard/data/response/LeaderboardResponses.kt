// Stand-in for the leaderboard responses of the sign-in/analytics SDK (com.taptap.sdk.leaderboard);
// the listed ones are serializable, as their callers encode them.
package com.taptap.sdk.leaderboard.data.response

import kotlinx.serialization.Serializable

class SubmitScoresResponse(val items: List<Item>) {
    class Item(val leaderboardId: String, val score: Score?)
    class Score(val rawScore: Long, val newBest: Boolean, val scoreDisplay: String)
}

@Serializable
data class LeaderboardScore(val rank: Int, val openId: String, val score: Long, val scoreDisplay: String)

@Serializable
data class LeaderboardScoresResponse(val leaderboardId: String, val scores: List<LeaderboardScore>, val nextPage: String?)

@Serializable
data class UserScoreResponse(val leaderboardId: String, val currentUserScore: LeaderboardScore?)
