// Stand-in for the sign-in/analytics SDK's core entry point (com.taptap.sdk.core): init checks the
// client id and token and keeps the options it is given in memory; no network.
package com.taptap.sdk.core

import android.content.Context
import android.util.Log
import com.taptap.sdk.kit.internal.TapTapKit

/** Marker of the options a module takes at init. */
interface TapTapSdkBaseOptions

data class TapTapSdkOptions(
    val clientId: String,
    val clientToken: String,
    val region: Int = 0,
    val enableLog: Boolean = false,
    val disableReflectionOAID: Boolean = true,
    val orientation: Int = 0,
    var gameVersion: String? = null,
    var oaidCert: String? = null,
)

object TapTapSdk {
    private var moduleOptions: List<TapTapSdkBaseOptions> = emptyList()

    @Synchronized
    fun init(context: Context, sdkOptions: TapTapSdkOptions, eventOptions: TapTapEventOptions, vararg options: TapTapSdkBaseOptions) {
        require(sdkOptions.clientId.isNotBlank()) { "clientId 不能为空" }
        require(sdkOptions.clientToken.isNotBlank()) { "clientToken 不能为空" }
        TapTapKit.context = context.applicationContext
        TapTapKit.sdkOptions = sdkOptions
        moduleOptions = options.toList()
        TapTapEvent.options = eventOptions
        if (eventOptions.enableTapTapEvent && !eventOptions.disableAutoLogDeviceLogin) {
            TapTapEvent.logDeviceLoginEvent()
        }
        Log.i("TapTapSdk", "init ${sdkOptions.clientId}, region ${sdkOptions.region}, ${moduleOptions.size} module options")
    }
}
