// Stand-in for the leaderboard requests of the sign-in/analytics SDK (com.taptap.sdk.leaderboard).
package com.taptap.sdk.leaderboard.data.request

enum class LeaderboardCollection { PUBLIC }

class SubmitScoresRequest private constructor() {
    data class ScoreItem(val leaderboardId: String, val score: Long)
}
