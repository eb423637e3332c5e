// Stand-in for the shared state of the sign-in/analytics SDK (com.taptap.sdk.kit.internal): the
// context and the SDK options that init keeps.
package com.taptap.sdk.kit.internal

import android.content.Context
import com.taptap.sdk.core.TapTapSdkOptions

object TapTapKit {
    internal var context: Context? = null
    private var options: TapTapSdkOptions? = null

    internal val initialized get() = options != null

    var sdkOptions: TapTapSdkOptions
        get() = options ?: throw IllegalStateException("TapTapSdk.init has not run")
        set(value) {
            options = value
        }
}
