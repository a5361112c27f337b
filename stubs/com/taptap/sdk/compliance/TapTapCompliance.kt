// Stand-in for the TapTap SDK's anti-addiction compliance (its server can't be reached here):
// startup answers every kept callback with the result set beforehand.
package com.taptap.sdk.compliance

import android.app.Activity

interface TapTapComplianceCallback {
  fun onComplianceResult(code: Int, extra: Map<String, Any>?)
}

object TapTapCompliance {

  val callbacks = mutableListOf<TapTapComplianceCallback>()

  /** The identifier of the last startup. */
  var userIdentifier: String? = null

  /** What the next startup answers; null: the server can't be reached (code 1200). */
  var nextResult: Pair<Int, Map<String, Any>?>? = null

  fun registerComplianceCallback(callback: TapTapComplianceCallback) {
    callbacks += callback
  }

  fun startup(activity: Activity, userIdentifier: String) {
    this.userIdentifier = userIdentifier
    val (code, extra) = nextResult ?: (1200 to mapOf("msg" to "compliance server can't be reached here"))
    nextResult = null
    callbacks.forEach { it.onComplianceResult(code, extra) }
  }
}
