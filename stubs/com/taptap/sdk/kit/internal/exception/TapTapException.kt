// Stand-in for the TapTap SDK's error (not served here).
package com.taptap.sdk.kit.internal.exception

class TapTapException(message: String? = null) : Exception(message)
