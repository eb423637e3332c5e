// Stand-in for the achievement module's init options (com.taptap.sdk.achievement.options).
package com.taptap.sdk.achievement.options

import com.taptap.sdk.core.TapTapSdkBaseOptions

data class TapTapAchievementOptions(val enableToast: Boolean) : TapTapSdkBaseOptions
