/*
 * Gives profile code a lazily injected login service that may be absent, and compares given player
 * ids with the current account's. It returns false when both ids are empty or no account is
 * available.
 */
package com.taptap.sdk.profile.internal.utils

import com.taptap.sdk.login.api.LoginService
import com.taptap.sdk.servicemanager.utils.ServiceManagerComponent

/**
 * 内部 - 登录 Helper
 */
internal object LoginHelper {
  val loginService: LoginService? by ServiceManagerComponent.injectOrNull<LoginService>()

  fun isLogin() = loginService?.currentTapAccount != null

  fun isPlayerSelf(openId: String = "", unionId: String = ""): Boolean {
    if (openId.isNotEmpty() || unionId.isNotEmpty()) {
      return openId == loginService?.currentTapAccount?.openId || unionId == loginService?.currentTapAccount?.unionId
    }
    return false
  }
}
