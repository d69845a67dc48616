package com.dradanex.reelsblocker

import android.content.Context
import android.content.SharedPreferences
import java.time.LocalDate
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/**
 * The settings, the pause and today's block count, kept in the app's SharedPreferences. Every
 * access reads or writes the preferences, so a switch flipped on the settings screen takes effect
 * at once in the running service and in the web feed's next filter script.
 */
class BlockerState(context: Context) {

    private val prefs: SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    var masterEnabled by flag(true)
    var blockReels by flag(true)
    var blockExplore by flag(true)
    var hideReelsIcon by flag(false)
    var hideSuggestedPosts by flag(true)
    var hideFeedAds by flag(true)
    var skipStoryAds by flag(true)
    var allowDmReels by flag(false)
    var debugMode by flag(false)

    /** End of the pause in epoch milliseconds; 0 or any time in the past means not paused. */
    var pauseUntil: Long
        get() = prefs.getLong(KEY_PAUSE_UNTIL, 0L)
        set(value) = prefs.edit().putLong(KEY_PAUSE_UNTIL, value).apply()

    fun isPaused(): Boolean = pauseUntil > System.currentTimeMillis()

    /** The master switch is on and no pause is running. */
    val isActive: Boolean
        get() = masterEnabled && !isPaused()

    /** Blocks counted today; a count stored on another day reads as 0. */
    fun todayCount(): Int =
        if (prefs.getString(KEY_COUNT_DAY, null) == today()) prefs.getInt(KEY_COUNT, 0) else 0

    fun incrementToday() {
        prefs.edit().putString(KEY_COUNT_DAY, today()).putInt(KEY_COUNT, todayCount() + 1).apply()
    }

    private fun today(): String = LocalDate.now().toString()

    /** A Boolean preference stored under the property's own name. */
    private fun flag(default: Boolean) = object : ReadWriteProperty<BlockerState, Boolean> {
        override fun getValue(thisRef: BlockerState, property: KProperty<*>) =
            prefs.getBoolean(property.name, default)

        override fun setValue(thisRef: BlockerState, property: KProperty<*>, value: Boolean) =
            prefs.edit().putBoolean(property.name, value).apply()
    }

    private companion object {
        const val PREFS = "blocker_state"
        const val KEY_PAUSE_UNTIL = "pauseUntil"
        const val KEY_COUNT_DAY = "countDay"
        const val KEY_COUNT = "count"
    }
}
