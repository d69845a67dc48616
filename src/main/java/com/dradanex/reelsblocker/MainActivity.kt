/*
 * Settings screen that loads every BlockerState flag into its switch and writes each toggle
 * straight back, with buttons that open system settings, set or clear a timed pause, and import or
 * reload detection rules. refresh() rebuilds the status texts on each resume and, while a pause is
 * active, schedules itself through pauseTicker on the main-thread handler; onPause removes that
 * callback so nothing refreshes while the screen is hidden. Rule import reads and checks the file
 * on a background thread, writes it into filesDir, then posts the outcome to the main thread,
 * where a running BlockerService is told to reload.
 */
package com.dradanex.reelsblocker

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.provider.Settings
import android.text.format.DateFormat
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.button.MaterialButton
import com.google.android.material.switchmaterial.SwitchMaterial
import java.io.File
import java.util.Date

class MainActivity : AppCompatActivity() {

    /**
     * Assigned in onCreate before any listener, button or refresh() can read it.
     */
    private lateinit var state: BlockerState
    private val uiHandler = Handler(Looper.getMainLooper())
    /**
     * Posted by refresh() to fire just after the pause deadline, so the pause text changes without
     * user action.
     */
    private val pauseTicker = Runnable { refresh() }

    // Picks a rules file through the system content picker
    private val importRules: ActivityResultLauncher<String> = registerForActivityResult(
        ActivityResultContracts.GetContent()
    ) { uri ->
        if (uri != null) importRulesFrom(uri)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        state = BlockerState(this)

        val swMaster = findViewById<SwitchMaterial>(R.id.sw_master)
        val swReels = findViewById<SwitchMaterial>(R.id.sw_reels)
        val swExplore = findViewById<SwitchMaterial>(R.id.sw_explore)
        val swHideIcon = findViewById<SwitchMaterial>(R.id.sw_hide_reels_icon)
        val swHideSuggested = findViewById<SwitchMaterial>(R.id.sw_hide_suggested)
        val swHideAds = findViewById<SwitchMaterial>(R.id.sw_hide_feed_ads)
        val swSkipStoryAds = findViewById<SwitchMaterial>(R.id.sw_skip_story_ads)
        val swDmReels = findViewById<SwitchMaterial>(R.id.sw_dm_reels)
        val swDebug = findViewById<SwitchMaterial>(R.id.sw_debug)

        // Checked states are set before the listeners are attached, so loading the saved values
        // does not write them back.
        swMaster.isChecked = state.masterEnabled
        swReels.isChecked = state.blockReels
        swExplore.isChecked = state.blockExplore
        swHideIcon.isChecked = state.hideReelsIcon
        swHideSuggested.isChecked = state.hideSuggestedPosts
        swHideAds.isChecked = state.hideFeedAds
        swSkipStoryAds.isChecked = state.skipStoryAds
        swDmReels.isChecked = state.allowDmReels
        swDebug.isChecked = state.debugMode

        // Each toggle is saved immediately; there is no separate save step.
        swMaster.setOnCheckedChangeListener { _, v -> state.masterEnabled = v }
        swReels.setOnCheckedChangeListener { _, v -> state.blockReels = v }
        swExplore.setOnCheckedChangeListener { _, v -> state.blockExplore = v }
        swHideIcon.setOnCheckedChangeListener { _, v -> state.hideReelsIcon = v }
        swHideSuggested.setOnCheckedChangeListener { _, v -> state.hideSuggestedPosts = v }
        swHideAds.setOnCheckedChangeListener { _, v -> state.hideFeedAds = v }
        swSkipStoryAds.setOnCheckedChangeListener { _, v -> state.skipStoryAds = v }
        swDmReels.setOnCheckedChangeListener { _, v -> state.allowDmReels = v }
        swDebug.setOnCheckedChangeListener { _, v -> state.debugMode = v }

        findViewById<MaterialButton>(R.id.btn_accessibility).setOnClickListener {
            startActivity(Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS))
        }
        findViewById<MaterialButton>(R.id.btn_pause15).setOnClickListener { pauseFor(15) }
        findViewById<MaterialButton>(R.id.btn_pause60).setOnClickListener { pauseFor(60) }
        findViewById<MaterialButton>(R.id.btn_resume).setOnClickListener {
            // Resetting the deadline to 0 and refreshing updates the pause text and stops
            // rescheduling the ticker.
            state.pauseUntil = 0L
            refresh()
        }
        findViewById<MaterialButton>(R.id.btn_battery).setOnClickListener {
            @Suppress("BatteryLife")
            startActivity(
                Intent(
                    Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                    Uri.parse("package:$packageName"),
                )
            )
        }
        findViewById<MaterialButton>(R.id.btn_import_rules).setOnClickListener {
            // Any MIME type is accepted; size and content are only checked in importRulesFrom.
            importRules.launch("*/*")
        }
        findViewById<MaterialButton>(R.id.btn_reload_rules).setOnClickListener {
            // getInstance() is null when the service is not connected, so a reload is only
            // possible while it runs.
            val svc = BlockerService.getInstance()
            if (svc != null) {
                svc.reloadRules()
                Toast.makeText(this, "Detection rules reloaded", Toast.LENGTH_SHORT).show()
            } else {
                Toast.makeText(this, "Service not running", Toast.LENGTH_SHORT).show()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        refresh()
    }

    override fun onPause() {
        uiHandler.removeCallbacks(pauseTicker)
        super.onPause()
    }

    private fun pauseFor(minutes: Int) {
        // The Long constant keeps the product in Long arithmetic; 15 minutes adds 900,000 ms to
        // the current time.
        state.pauseUntil = System.currentTimeMillis() + minutes * 60_000L
        refresh()
    }

    private fun importRulesFrom(uri: Uri) {
        // The thread and the posted callback use the application context and their own main-looper
        // handler, not the activity, so they can finish after the activity is gone.
        val appContext = applicationContext
        val ui = Handler(Looper.getMainLooper())
        Thread {
            var err: String? = null
            try {
                // Read at most one byte past the 64KB limit so oversized files can be detected
                val json = appContext.contentResolver.openInputStream(uri)?.use { input ->
                    val buf = ByteArray(DetectionRules.MAX_FILE_BYTES.toInt() + 1)
                    // read() may return fewer bytes than asked, so the loop continues until -1 or
                    // a full buffer; any file longer than the limit leaves n at limit + 1.
                    var n = 0
                    while (n < buf.size) {
                        val read = input.read(buf, n, buf.size - n)
                        if (read < 0) break
                        n += read
                    }
                    buf.copyOf(n)
                }
                // Null means the provider gave no stream; an empty file is rejected the same way.
                if (json == null || json.isEmpty()) {
                    err = "Could not read that file"
                } else if (json.size > DetectionRules.MAX_FILE_BYTES) {
                    err = "File too large (max 64KB)"
                } else {
                    // Malformed UTF-8 bytes are replaced rather than thrown, so checkImport
                    // decides whether the text is acceptable.
                    val text = String(json, Charsets.UTF_8)
                    // A non-null result is the rejection reason shown to the user; null means the
                    // text passed.
                    val rejection = DetectionRules.checkImport(text)
                    if (rejection != null) {
                        err = "Import rejected: $rejection"
                    } else {
                        val target = File(appContext.filesDir, "detection_rules.json")
                        // The temp file sits in the same directory so the rules file is replaced
                        // by a rename rather than rewritten in place; if the rename fails the temp
                        // file is removed and the exception reaches the catch below.
                        val tmp = File.createTempFile("rules", ".tmp", appContext.filesDir)
                        tmp.writeText(text)
                        if (!tmp.renameTo(target)) {
                            tmp.delete()
                            throw IllegalStateException("rename failed")
                        }
                    }
                }
            } catch (e: Throwable) {
                // Every error, including the failed rename, is reported with this one generic
                // message; the exception detail is dropped.
                err = "Import failed"
            }
            // Copied into a val so the posted lambda gets the final outcome of the thread.
            val message = err
            // Toasts and the service reload run on the main thread, after the file has been
            // written.
            ui.post {
                if (message != null) {
                    Toast.makeText(appContext, message, Toast.LENGTH_LONG).show()
                } else {
                    // Apply immediately if the service is running
                    BlockerService.getInstance()?.reloadRules()
                    Toast.makeText(appContext, "Rules imported ✓", Toast.LENGTH_SHORT).show()
                }
            }
        }.start()
    }

    private fun refresh() {
        // Example: enabled in settings but no live instance gives the stuck status; not enabled
        // gives off whatever the instance is.
        val enabled = isServiceEnabledInSettings()
        val connected = BlockerService.getInstance() != null
        findViewById<TextView>(R.id.tv_service_status).setText(
            when {
                enabled && connected -> R.string.status_service_on
                enabled -> R.string.status_service_stuck
                else -> R.string.status_service_off
            }
        )
        // The button stays enabled in both the off and stuck states so the user can reach
        // accessibility settings.
        findViewById<MaterialButton>(R.id.btn_accessibility).isEnabled = !(enabled && connected)

        findViewById<TextView>(R.id.tv_stats).text =
            getString(R.string.stats_today, state.todayCount())

        val pauseView = findViewById<TextView>(R.id.tv_pause_status)
        if (state.isPaused()) {
            val until = DateFormat.getTimeFormat(this).format(Date(state.pauseUntil))
            pauseView.text = getString(R.string.paused_until, until)
            // Removing first keeps a single pending tick across repeated refreshes; with 60,000 ms
            // left the tick fires after 60,250 ms, safely past the deadline.
            uiHandler.removeCallbacks(pauseTicker)
            uiHandler.postDelayed(pauseTicker, state.pauseUntil - System.currentTimeMillis() + 250)
        } else {
            pauseView.text = getString(R.string.not_paused)
        }

        val pm = getSystemService(POWER_SERVICE) as PowerManager
        val ignoring = pm.isIgnoringBatteryOptimizations(packageName)
        // Once the app is exempt there is nothing left to request, so the button is disabled.
        findViewById<MaterialButton>(R.id.btn_battery).isEnabled = !ignoring
        findViewById<TextView>(R.id.tv_battery_body).setText(
            if (ignoring) R.string.battery_ok else R.string.battery_body
        )
    }

    private fun isServiceEnabledInSettings(): Boolean {
        // The setting is null when no accessibility service is enabled, which counts as not
        // enabled.
        val setting = Settings.Secure.getString(
            contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES
        ) ?: return false
        // The value is a colon-separated list of component names, matched case-insensitively in
        // both the short and the fully qualified class form.
        return setting.split(':').any {
            it.equals("$packageName/.BlockerService", true) ||
                it.equals("$packageName/$packageName.BlockerService", true)
        }
    }
}
