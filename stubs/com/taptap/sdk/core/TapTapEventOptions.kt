// Stand-in for the analytics options of the sign-in/analytics SDK (com.taptap.sdk.core): a builder
// that can start from earlier options.
package com.taptap.sdk.core

import org.json.JSONObject

class TapTapEventOptions private constructor(
    val enableTapTapEvent: Boolean,
    val autoIAPEventEnabled: Boolean,
    val disableAutoLogDeviceLogin: Boolean,
    val overrideBuiltInParameters: Boolean,
    val channel: String?,
    val properties: JSONObject?,
) {
    class Builder internal constructor(from: TapTapEventOptions?) {
        private var enableTapTapEvent = from?.enableTapTapEvent ?: true
        private var autoIAPEventEnabled = from?.autoIAPEventEnabled ?: true
        private var disableAutoLogDeviceLogin = from?.disableAutoLogDeviceLogin ?: false
        private var overrideBuiltInParameters = from?.overrideBuiltInParameters ?: false
        private var channel = from?.channel
        private var properties = from?.properties

        fun enableTapTapEvent(value: Boolean) = apply { enableTapTapEvent = value }
        fun autoIAPEventEnabled(value: Boolean) = apply { autoIAPEventEnabled = value }
        fun disableAutoLogDeviceLogin(value: Boolean) = apply { disableAutoLogDeviceLogin = value }
        fun overrideBuiltInParameters(value: Boolean) = apply { overrideBuiltInParameters = value }
        fun channel(value: String) = apply { channel = value }
        fun properties(value: JSONObject) = apply { properties = value }

        fun build() = TapTapEventOptions(
            enableTapTapEvent, autoIAPEventEnabled, disableAutoLogDeviceLogin,
            overrideBuiltInParameters, channel, properties,
        )
    }

    companion object {
        fun builder(from: TapTapEventOptions? = null) = Builder(from)
    }
}
