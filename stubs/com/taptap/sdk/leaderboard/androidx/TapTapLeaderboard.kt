// Stand-in for the TapTap SDK's leaderboards (their server can't be reached here): it keeps the page
// opened and the scores sent, and answers with what was set beforehand.
package com.taptap.sdk.leaderboard.androidx

import android.app.Activity
import com.taptap.sdk.leaderboard.callback.TapTapLeaderboardCallback
import com.taptap.sdk.leaderboard.callback.TapTapLeaderboardResponseCallback
import com.taptap.sdk.leaderboard.data.request.SubmitScoresRequest
import com.taptap.sdk.leaderboard.data.response.SubmitScoresResponse

object TapTapLeaderboard {

  val callbacks = mutableListOf<TapTapLeaderboardCallback>()

  /** The leaderboard id and collection of the last page opened. */
  var openedPage: Pair<String, String>? = null

  /** The event (code, message) that the next page gives the callbacks, if any. */
  var nextEvent: Pair<Int, String>? = null

  val submittedScores = mutableListOf<SubmitScoresRequest.ScoreItem>()

  /** The failure (code, message) of the next submission; null: it succeeds. */
  var nextFailure: Pair<Int, String>? = null

  fun registerLeaderboardCallback(callback: TapTapLeaderboardCallback) {
    callbacks += callback
  }

  fun openLeaderboard(activity: Activity, leaderboardId: String, collection: String) {
    openedPage = leaderboardId to collection
    val event = nextEvent ?: return
    nextEvent = null
    callbacks.forEach { it.onLeaderboardResult(event.first, event.second) }
  }

  fun submitScores(
    scores: List<SubmitScoresRequest.ScoreItem>,
    callback: TapTapLeaderboardResponseCallback<SubmitScoresResponse>,
  ) {
    submittedScores += scores
    val failure = nextFailure
    nextFailure = null
    if (failure == null) callback.onSuccess(SubmitScoresResponse(scores))
    else callback.onFailure(failure.first, failure.second)
  }
}
