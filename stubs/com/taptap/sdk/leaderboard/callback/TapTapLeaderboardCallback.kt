// Stand-in for the TapTap SDK's leaderboard callbacks (not served here).
package com.taptap.sdk.leaderboard.callback

interface TapTapLeaderboardCallback {
  fun onLeaderboardResult(code: Int, message: String)
}

abstract class TapTapLeaderboardResponseCallback<T> {
  abstract fun onSuccess(data: T)
  abstract fun onFailure(code: Int, message: String)
}
