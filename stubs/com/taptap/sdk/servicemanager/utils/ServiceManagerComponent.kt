// Stand-in for the service manager of the sign-in/analytics SDK (com.taptap.sdk.servicemanager):
// modules register the service they provide; others look it up by its interface.
package com.taptap.sdk.servicemanager.utils

import kotlin.properties.ReadOnlyProperty

object ServiceManagerComponent {
    private val services = mutableMapOf<Class<*>, Any>()

    @Synchronized
    fun <T : Any> register(type: Class<T>, service: T) {
        services[type] = service
    }

    @Synchronized
    fun <T : Any> find(type: Class<T>): T? = type.cast(services[type])

    /** A property that holds the registered service at each read, or null when there is none. */
    inline fun <reified T : Any> injectOrNull(): ReadOnlyProperty<Any?, T?> =
        ReadOnlyProperty { _, _ -> find(T::class.java) }
}
