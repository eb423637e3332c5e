// Stand-in for the error type of the sign-in/analytics SDK (com.taptap.sdk.kit.internal).
package com.taptap.sdk.kit.internal.exception

class TapTapException(val code: Int, message: String) : Exception(message)
