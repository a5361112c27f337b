// Stand-in for the TapTap SDK's entry point (not served here): init only keeps what it got.
package com.taptap.sdk.core

import android.content.Context

data class TapTapSdkOptions(val clientId: String, val clientToken: String, val region: Int)

object TapTapSdk {

  class Init(val context: Context, val options: TapTapSdkOptions, val moduleOptions: List<Any>)

  val inits = mutableListOf<Init>()

  fun init(context: Context, options: TapTapSdkOptions, vararg moduleOptions: Any) {
    inits += Init(context, options, moduleOptions.toList())
  }
}
