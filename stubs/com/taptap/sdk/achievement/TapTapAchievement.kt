// Stand-in for the achievement module of the sign-in/analytics SDK (com.taptap.sdk.achievement): no
// screen and no network; unlocks and steps are kept in memory and answered to the registered
// callbacks.
package com.taptap.sdk.achievement

import android.util.Log

data class TapTapAchievementResult(val achievementId: String, val currentSteps: Int, val unlocked: Boolean)

interface TapAchievementCallback {
    fun onAchievementSuccess(code: Int, result: TapTapAchievementResult?)
    fun onAchievementFailure(achievementId: String, errorCode: Int, errorMessage: String)
}

object TapTapAchievement {
    private const val CODE_UNLOCKED = 1
    private const val CODE_INCREMENTED = 2
    private const val ERROR_INVALID_ID = 400

    private val callbacks = LinkedHashSet<TapAchievementCallback>()
    private val steps = mutableMapOf<String, Int>()
    private val unlocked = mutableSetOf<String>()
    private var toastEnabled = true

    @Synchronized
    fun registerCallback(callback: TapAchievementCallback) {
        callbacks += callback
    }

    @Synchronized
    fun unregisterCallback(callback: TapAchievementCallback) {
        callbacks -= callback
    }

    @Synchronized
    fun unlock(achievementId: String) {
        if (invalid(achievementId)) return
        unlocked += achievementId
        if (toastEnabled) Log.i("TapTapAchievement", "toast: $achievementId unlocked")
        answer(CODE_UNLOCKED, achievementId)
    }

    @Synchronized
    fun increment(achievementId: String, step: Int) {
        if (invalid(achievementId)) return
        // Steps only add up here and never unlock the achievement, unlike the TapTap SDK, which
        // unlocks a step achievement once it reaches its total.
        steps[achievementId] = (steps[achievementId] ?: 0) + step
        answer(CODE_INCREMENTED, achievementId)
    }

    @Synchronized
    fun setToastEnable(enable: Boolean) {
        toastEnabled = enable
    }

    @Synchronized
    fun showAchievements() {
        Log.i("TapTapAchievement", "achievements: unlocked $unlocked, steps $steps")
    }

    private fun invalid(achievementId: String): Boolean {
        if (achievementId.isNotBlank()) return false
        callbacks.toList().forEach { it.onAchievementFailure(achievementId, ERROR_INVALID_ID, "achievement id is blank") }
        return true
    }

    private fun answer(code: Int, achievementId: String) {
        val result = TapTapAchievementResult(achievementId, steps[achievementId] ?: 0, achievementId in unlocked)
        callbacks.toList().forEach { it.onAchievementSuccess(code, result) }
    }
}
