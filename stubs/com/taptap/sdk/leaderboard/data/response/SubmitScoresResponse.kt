// Stand-in for the TapTap SDK's score submission answer (not served here): the scores it accepted.
package com.taptap.sdk.leaderboard.data.response

import com.taptap.sdk.leaderboard.data.request.SubmitScoresRequest

class SubmitScoresResponse(val scores: List<SubmitScoresRequest.ScoreItem>)
