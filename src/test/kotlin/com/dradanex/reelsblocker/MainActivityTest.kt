/*
 * Robolectric tests of MainActivity and BlockerState. Most tests open the activity, change state
 * behind its back through BlockerState, secure settings or the power service, then call
 * pause().resume() and read the views, because the status lines are refreshed on resume. Rule
 * imports go through a faked content pick. importFile then polls for the toast, because the
 * import's result arrives on the main looper later than the pick's result. A connected service is
 * torn down after each test so that the next test starts with no service running.
 */
package com.dradanex.reelsblocker

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.os.PowerManager
import android.provider.Settings
import android.widget.TextView
import com.google.android.material.button.MaterialButton
import com.google.android.material.switchmaterial.SwitchMaterial
import java.io.File
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private val app = RuntimeEnvironment.getApplication()

    @After
    fun disconnect() {
        // getInstance gives the service that connectService connected, or null. Destroying it
        // keeps that service from carrying into the next test, which may expect none to be
        // running.
        BlockerService.getInstance()?.onDestroy()
    }

    /**
     * setup drives the activity through create, start, resume and visible, so its views are
     * filled.
     */
    private fun open(): ActivityController<MainActivity> =
        Robolectric.buildActivity(MainActivity::class.java).setup()

    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * The setting holds a colon-separated list of enabled service components.
     */
    private fun enableService(value: String) =
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, value)


    @Test
    fun statusLinesFollowTheServiceCountPauseAndBatteryOnResume() {
        val controller = open()
        val activity = controller.get()
        assertEquals(app.getString(R.string.status_service_off), activity.text(R.id.tv_service_status))
        assertEquals(app.getString(R.string.stats_today, 0), activity.text(R.id.tv_stats))
        assertEquals(app.getString(R.string.not_paused), activity.text(R.id.tv_pause_status))
        assertEquals(app.getString(R.string.battery_body), activity.text(R.id.tv_battery_body))

        // The app's service is listed as enabled but was never connected, which the screen reports
        // as stuck. The button stays enabled so the user can fix it.
        enableService("other.app/.Service:com.dradanex.reelsblocker/.BlockerService")
        controller.pause().resume()
        assertEquals(app.getString(R.string.status_service_stuck), activity.text(R.id.tv_service_status))
        assertTrue(activity.findViewById<MaterialButton>(R.id.btn_accessibility).isEnabled)

        // Upper-case package with the full class name. This still has to count as enabled, so the
        // match ignores case and accepts the full class name as well as the short form used above.
        enableService("COM.DRADANEX.REELSBLOCKER/com.dradanex.reelsblocker.BlockerService")
        connectService()
        // Two blocks recorded today, so the stats line must read 2.
        BlockerState(app).apply { incrementToday(); incrementToday() }
        val power = app.getSystemService(PowerManager::class.java)
        // With the app exempt from battery optimisation, the battery line reads OK and its button
        // is disabled.
        shadowOf(power).setIgnoringBatteryOptimizations(app.packageName, true)
        controller.pause().resume()
        assertEquals(app.getString(R.string.status_service_on), activity.text(R.id.tv_service_status))
        assertFalse(activity.findViewById<MaterialButton>(R.id.btn_accessibility).isEnabled)
        assertEquals(app.getString(R.string.stats_today, 2), activity.text(R.id.tv_stats))
        assertEquals(app.getString(R.string.battery_ok), activity.text(R.id.tv_battery_body))
        assertFalse(activity.findViewById<MaterialButton>(R.id.btn_battery).isEnabled)
    }

    @Test
    fun theNineSwitchesShowAndStoreBlockerState() {
        // Maps each switch to the BlockerState flag it shows and stores.
        val switches = mapOf<Int, (BlockerState) -> Boolean>(
            R.id.sw_master to { it.masterEnabled },
            R.id.sw_reels to { it.blockReels },
            R.id.sw_explore to { it.blockExplore },
            R.id.sw_hide_reels_icon to { it.hideReelsIcon },
            R.id.sw_hide_suggested to { it.hideSuggestedPosts },
            R.id.sw_hide_feed_ads to { it.hideFeedAds },
            R.id.sw_skip_story_ads to { it.skipStoryAds },
            R.id.sw_dm_reels to { it.allowDmReels },
            R.id.sw_debug to { it.debugMode },
        )
        // Two flags are stored before the screen opens, so the loop checks that each switch starts
        // from what is stored.
        BlockerState(app).apply { blockExplore = false; debugMode = true }
        val activity = open().get()
        for ((id, read) in switches) {
            val switch = activity.findViewById<SwitchMaterial>(id)
            // A fresh BlockerState is read each time so the value comes from storage, not from an
            // instance the activity holds.
            val stored = read(BlockerState(app))
            assertEquals(stored, switch.isChecked)
            switch.performClick()
            // One click must flip the stored flag at once, without any save step.
            assertEquals(!stored, read(BlockerState(app)))
        }
    }

    @Test
    fun pauseShowsUntilWhenAndEndsByItselfAndResumeEndsIt() {
        val state = BlockerState(app)
        val controller = open()
        val activity = controller.get()
        // BlockerState compares pauseUntil with the real clock, so this pause really ends three
        // seconds from now.
        state.pauseUntil = System.currentTimeMillis() + 3_000
        controller.pause().resume()
        assertTrue(activity.text(R.id.tv_pause_status).startsWith("Paused until"))
        assertFalse(state.isActive)
        // A real sleep moves the wall clock past pauseUntil. idleFor then moves the looper clock
        // by four seconds, so the activity's delayed refresh runs and finds the pause over.
        Thread.sleep(3_300)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4))
        assertEquals(app.getString(R.string.not_paused), activity.text(R.id.tv_pause_status))
        assertTrue(state.isActive)

        activity.findViewById<MaterialButton>(R.id.btn_pause15).performClick()
        // A range of 14 to 15 minutes allows for the milliseconds that pass between the click and
        // this read.
        assertTrue(state.pauseUntil - System.currentTimeMillis() in 14 * 60_000L..15 * 60_000L)
        activity.findViewById<MaterialButton>(R.id.btn_pause60).performClick()
        // Pressing 60 after 15 sets the end about 60 minutes from now instead of adding to it: 15
        // + 60 would be 75 minutes, outside 59 to 60.
        assertTrue(state.pauseUntil - System.currentTimeMillis() in 59 * 60_000L..60 * 60_000L)
        assertTrue(activity.text(R.id.tv_pause_status).startsWith("Paused until"))
        activity.findViewById<MaterialButton>(R.id.btn_resume).performClick()
        assertEquals(app.getString(R.string.not_paused), activity.text(R.id.tv_pause_status))
        assertTrue(state.isActive)
    }

    @Test
    fun buttonsOpenAccessibilityAndBatterySettings() {
        val activity = open().get()
        activity.findViewById<MaterialButton>(R.id.btn_accessibility).performClick()
        // nextStartedActivity removes the intent it returns, so the next call sees the battery
        // request.
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(activity).nextStartedActivity.action)
        activity.findViewById<MaterialButton>(R.id.btn_battery).performClick()
        val battery = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, battery.action)
        // The battery request names this app through a package: URI.
        assertEquals(Uri.parse("package:com.dradanex.reelsblocker"), battery.data)
    }

    /** Picks [file] through the import button and returns the toast that follows. */
    private fun importFile(activity: MainActivity, file: File): String {
        // Clears the toast of an earlier import so the loop below waits for this one.
        ShadowToast.reset()
        activity.findViewById<MaterialButton>(R.id.btn_import_rules).performClick()
        val pick = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.action)
        // Answers the pick as a file picker would, with the file's URI as the result data.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        val deadline = System.nanoTime() + 5_000_000_000L
        // Polls every 20 ms for at most five seconds, running the main looper each time so the
        // toast the import posts can appear. If none appears, the result is null and the caller's
        // assert fails.
        while (ShadowToast.getTextOfLatestToast() == null && System.nanoTime() < deadline) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
        return ShadowToast.getTextOfLatestToast()
    }

    @Test
    fun importReplacesTheRulesAndTheRunningServiceReloadsThem() {
        connectService()
        val activity = open().get()
        // The smallest rule file the import accepts here: one reels view id.
        val good = File(app.cacheDir, "good.json").apply { writeText("""{"reels": {"viewIds": ["my_reels"]}}""") }
        // Clears the log so "Rules reloaded" below can only come from this import.
        ShadowLog.clear()
        assertEquals("Rules imported ✓", importFile(activity, good))
        // The accepted file is copied unchanged into the app's rules file.
        assertEquals(good.readText(), File(app.filesDir, "detection_rules.json").readText())
        assertTrue(ShadowLog.getLogsForTag("ReelsBlocker").any { it.msg == "Rules reloaded" })
    }

    @Test
    fun badImportsGiveTheirToastAndKeepTheOldRules() {
        // Existing rules that every rejected import below must leave in place.
        val rules = File(app.filesDir, "detection_rules.json").apply { writeText("""{"reels": {}}""") }
        val activity = open().get()
        fun file(name: String, text: String) = File(app.cacheDir, name).apply { writeText(text) }
        assertEquals("Could not read that file", importFile(activity, file("empty.json", "")))
        // The file does not exist, so opening it fails before any reading, which gives the generic
        // message.
        assertEquals("Import failed", importFile(activity, File(app.cacheDir, "missing.json")))
        // The 65,536 x's alone reach 64 × 1024 bytes, and the JSON around them brings the file to
        // 65,560 bytes, just over the limit.
        val big = "{\"reels\": {}, \"pad\": \"" + "x".repeat(65_536) + "\"}"
        assertEquals("File too large (max 64KB)", importFile(activity, file("big.json", big)))
        assertEquals("Import rejected: Not valid JSON", importFile(activity, file("bad.json", "{nope")))
        // A home tab label that is also a Reels label is refused, even though the JSON parses.
        val overlap = """{"home": {"tabDescs": ["Reels"]}}"""
        assertEquals(
            "Import rejected: Home labels overlap Reels/Explore labels",
            importFile(activity, file("overlap.json", overlap)),
        )
        assertEquals("""{"reels": {}}""", rules.readText())
    }

    @Test
    fun reloadRulesAsksTheRunningServiceOrSaysItIsNotRunning() {
        val activity = open().get()
        // Before any service connects, reload has nothing to ask and says so.
        activity.findViewById<MaterialButton>(R.id.btn_reload_rules).performClick()
        assertEquals("Service not running", ShadowToast.getTextOfLatestToast())
        connectService()
        ShadowLog.clear()
        activity.findViewById<MaterialButton>(R.id.btn_reload_rules).performClick()
        assertEquals("Detection rules reloaded", ShadowToast.getTextOfLatestToast())
        assertTrue(ShadowLog.getLogsForTag("ReelsBlocker").any { it.msg == "Rules reloaded" })
    }

    @Test
    fun todaysCountStartsAgainOnANewDayAndOnlyAFuturePauseCounts() {
        val state = BlockerState(app)
        state.incrementToday()
        // Marks the stored count as belonging to a past day. todayCount then reports 0 instead of
        // the 1 just counted.
        app.getSharedPreferences("blocker_state", 0).edit().putString("countDay", "2000-01-01").commit()
        assertEquals(0, state.todayCount())
        state.incrementToday()
        assertEquals(1, state.todayCount())

        // A pause that ended a millisecond ago no longer counts.
        state.pauseUntil = System.currentTimeMillis() - 1
        assertFalse(state.isPaused())
        assertTrue(state.isActive)
        state.pauseUntil = System.currentTimeMillis() + 60_000
        assertTrue(state.isPaused())
        assertFalse(state.isActive)
        state.pauseUntil = 0
        // With no pause, turning the master switch off alone makes the blocker inactive.
        state.masterEnabled = false
        assertFalse(state.isActive)
    }
}
