// Stand-in for the TapTap SDK's compliance module options (not served here): two flags, kept as given.
package com.taptap.sdk.compliance.option

data class TapTapComplianceOptions(val first: Boolean, val second: Boolean)
