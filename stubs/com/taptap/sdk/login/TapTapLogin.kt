// Stand-in for the TapTap SDK's sign-in (its server can't be reached here): a sign-in answers with
// the outcome set beforehand, and a successful one makes its account current.
package com.taptap.sdk.login

import android.app.Activity
import com.taptap.sdk.kit.internal.callback.TapTapCallback
import com.taptap.sdk.kit.internal.exception.TapTapException

data class TapTapAccount(val unionId: String?, val openId: String?)

object TapTapLogin {

  /** Set as [nextAnswer] for a sign-in that the user cancels. */
  val CANCEL = Any()

  /** What the next sign-in answers: a TapTapAccount, CANCEL or a TapTapException. */
  var nextAnswer: Any? = null

  private var currentAccount: TapTapAccount? = null

  fun getCurrentTapAccount(): TapTapAccount? = currentAccount

  fun loginWithScopes(activity: Activity, scopes: Array<String>, callback: TapTapCallback<TapTapAccount>) {
    val answer = nextAnswer
    nextAnswer = null
    when (answer) {
      is TapTapAccount -> {
        currentAccount = answer
        callback.onSuccess(answer)
      }
      CANCEL -> callback.onCancel()
      is TapTapException -> callback.onFail(answer)
      else -> callback.onFail(TapTapException("TapTap sign-in can't be reached here"))
    }
  }

  fun logout() {
    currentAccount = null
  }
}
