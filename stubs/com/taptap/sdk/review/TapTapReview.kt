// Stand-in for the review module of the sign-in/analytics SDK (com.taptap.sdk.review): there is no
// store here, so opening the review only logs.
package com.taptap.sdk.review

import android.util.Log

object TapTapReview {
    fun openReview() {
        Log.i("TapTapReview", "no store: review not opened")
    }
}
