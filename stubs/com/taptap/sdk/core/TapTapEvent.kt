// Stand-in for the analytics service of the sign-in/analytics SDK (com.taptap.sdk.core): records
// events, user and device properties, common and dynamic properties in memory; no network.
package com.taptap.sdk.core

import android.util.Log
import com.taptap.sdk.kit.internal.TapTapKit
import org.json.JSONObject
import java.util.UUID

class TapTapPurchasedEvent(
    val orderId: String,
    val productName: String,
    val amount: Double,
    val currencyType: String,
    val paymentMethod: String,
    val properties: JSONObject,
)

object TapTapEvent {
    interface TapEventDynamicProperties {
        fun getDynamicProperties(): JSONObject?
    }

    internal var options: TapTapEventOptions = TapTapEventOptions.builder().build()

    private var deviceId: String? = null
    private var userId: String? = null
    private var oaid: String? = null
    private val userProperties = JSONObject()
    private val deviceProperties = JSONObject()
    private val commonProperties = JSONObject()
    private var dynamicProperties: TapEventDynamicProperties? = null
    private val events = mutableListOf<JSONObject>()

    @Synchronized
    fun logEvent(eventName: String, properties: JSONObject) = record(eventName, properties)

    @Synchronized
    fun setUserId(userId: String, properties: JSONObject? = null) {
        this.userId = userId
        properties?.let { merge(userProperties, it) }
    }

    @Synchronized
    fun clearUser() {
        userId = null
    }

    /** A generated id, kept for the process; none before the SDK is initialized. */
    @Synchronized
    fun getDeviceId(): String? {
        if (!TapTapKit.initialized) return null
        return deviceId ?: UUID.randomUUID().toString().also { deviceId = it }
    }

    @Synchronized
    fun logPurchasedEvent(event: TapTapPurchasedEvent) = record(
        "charge",
        JSONObject(event.properties.toString())
            .put("order_id", event.orderId).put("product", event.productName).put("amount", event.amount)
            .put("currency_type", event.currencyType).put("payment", event.paymentMethod),
    )

    @Synchronized
    fun deviceInitialize(properties: JSONObject) = setOnce(deviceProperties, properties)

    @Synchronized
    fun deviceUpdate(properties: JSONObject) = merge(deviceProperties, properties)

    @Synchronized
    fun deviceAdd(properties: JSONObject) = add(deviceProperties, properties)

    @Synchronized
    fun userInitialize(properties: JSONObject) = setOnce(userProperties, properties)

    @Synchronized
    fun userUpdate(properties: JSONObject) = merge(userProperties, properties)

    @Synchronized
    fun userAdd(properties: JSONObject) = add(userProperties, properties)

    @Synchronized
    fun addCommon(properties: JSONObject) = merge(commonProperties, properties)

    @Synchronized
    fun clearCommonProperties(vararg keys: String) = keys.forEach { commonProperties.remove(it) }

    @Synchronized
    fun clearAllCommonProperties() = commonProperties.keys().asSequence().toList().forEach { commonProperties.remove(it) }

    /** null removes the provider. */
    @Synchronized
    fun registerDynamicProperties(provider: TapEventDynamicProperties?) {
        dynamicProperties = provider
    }

    @Synchronized
    fun setOAID(oaid: String) {
        this.oaid = oaid
    }

    @Synchronized
    fun logDeviceLoginEvent() = record("device_login", JSONObject())

    /** An event carries the init properties and channel, the common, the dynamic and its own properties, in that order of precedence. */
    private fun record(name: String, properties: JSONObject) {
        // The event is recorded even when the init options turned enableTapTapEvent off, unlike
        // the TapTap SDK, which then records no events.
        val event = JSONObject()
        options.properties?.let { merge(event, it) }
        options.channel?.let { event.put("channel", it) }
        merge(event, commonProperties)
        dynamicProperties?.getDynamicProperties()?.let { merge(event, it) }
        merge(event, properties)
        event.put("#event_name", name).put("#user_id", userId ?: JSONObject.NULL).put("#device_id", getDeviceId() ?: JSONObject.NULL)
        events += event
        Log.i("TapTapEvent", "event ${events.size}: $event")
    }

    private fun merge(into: JSONObject, from: JSONObject) = from.keys().forEach { into.put(it, from.get(it)) }

    private fun setOnce(into: JSONObject, from: JSONObject) = from.keys().forEach { if (!into.has(it)) into.put(it, from.get(it)) }

    private fun add(into: JSONObject, from: JSONObject) = from.keys().forEach {
        val delta = from.get(it)
        if (delta is Number) into.put(it, into.optDouble(it, 0.0) + delta.toDouble())
        else Log.w("TapTapEvent", "add: $it is not a number")
    }
}
