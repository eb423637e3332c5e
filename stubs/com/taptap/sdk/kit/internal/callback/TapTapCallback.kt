// Stand-in for the result callback of the sign-in/analytics SDK (com.taptap.sdk.kit.internal).
package com.taptap.sdk.kit.internal.callback

import com.taptap.sdk.kit.internal.exception.TapTapException

interface TapTapCallback<T> {
    fun onSuccess(account: T)
    fun onCancel()
    fun onFail(error: TapTapException)
}
