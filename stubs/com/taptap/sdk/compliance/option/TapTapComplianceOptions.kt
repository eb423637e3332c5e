// Stand-in for the compliance (age check) module's init options (com.taptap.sdk.compliance.option).
package com.taptap.sdk.compliance.option

import com.taptap.sdk.core.TapTapSdkBaseOptions

data class TapTapComplianceOptions(val showSwitchAccount: Boolean, val useAgeRange: Boolean) : TapTapSdkBaseOptions
