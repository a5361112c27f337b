// Stand-in for the TapTap SDK's score submission request (not served here).
package com.taptap.sdk.leaderboard.data.request

class SubmitScoresRequest {
  data class ScoreItem(val leaderboardId: String, val score: Long)
}
