// Stand-in for the update module of the sign-in/analytics SDK (com.taptap.sdk.update): there is no
// store here, so the forced-update check only logs.
package com.taptap.sdk.update

import android.util.Log

object TapTapUpdate {
    fun checkForceUpdate() {
        Log.i("TapTapUpdate", "no store: no forced update")
    }
}
