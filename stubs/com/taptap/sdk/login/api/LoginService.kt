// Stand-in for the sign-in service interface of the sign-in/analytics SDK (com.taptap.sdk.login.api)
// that other modules reach through the service manager.
package com.taptap.sdk.login.api

import com.taptap.sdk.login.TapTapAccount

interface LoginService {
    val currentTapAccount: TapTapAccount?
}
