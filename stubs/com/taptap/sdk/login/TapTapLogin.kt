// Stand-in for the sign-in module of the sign-in/analytics SDK (com.taptap.sdk.login): no account
// screen and no network; a login signs in the account that belongs to the initialized client id,
// which stays the current account until logout.
package com.taptap.sdk.login

import android.app.Activity
import android.util.Log
import com.taptap.sdk.kit.internal.TapTapKit
import com.taptap.sdk.kit.internal.callback.TapTapCallback
import com.taptap.sdk.kit.internal.exception.TapTapException
import com.taptap.sdk.login.api.LoginService
import com.taptap.sdk.servicemanager.utils.ServiceManagerComponent
import java.util.UUID

data class TapTapAccount(val openId: String, val unionId: String)

object TapTapLogin {
    private var currentAccount: TapTapAccount? = null

    init {
        ServiceManagerComponent.register(LoginService::class.java, object : LoginService {
            override val currentTapAccount get() = getCurrentTapAccount()
        })
    }

    @Synchronized
    fun loginWithScopes(activity: Activity, scopes: Array<String>, callback: TapTapCallback<TapTapAccount>) {
        if (!TapTapKit.initialized) {
            callback.onFail(TapTapException(-1, "TapTapSdk.init has not run"))
            return
        }
        val clientId = TapTapKit.sdkOptions.clientId
        val account = TapTapAccount(id("open", clientId), id("union", clientId))
        currentAccount = account
        Log.i("TapTapLogin", "${activity.localClassName} logged in ${account.openId} with ${scopes.joinToString()}")
        callback.onSuccess(account)
    }

    @Synchronized
    fun getCurrentTapAccount(): TapTapAccount? = currentAccount

    @Synchronized
    fun logout() {
        currentAccount = null
    }

    private fun id(kind: String, clientId: String) =
        UUID.nameUUIDFromBytes("$kind/$clientId".toByteArray()).toString().replace("-", "")
}
