package com.dradanex.reelsblocker

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import androidx.appcompat.app.AlertDialog
import androidx.core.content.pm.PackageInfoCompat
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONObject

/**
 * In-app update check: compares the version.json published on the fixed
 * origin against the installed versionCode and, if newer, prompts to open
 * the apk download URL in the browser.
 *
 * Notes:
 *  - Runs at most once per [INTERVAL_MS]; prefs record the last check.
 *  - Fetches a hardcoded origin. The apk URL taken from version.json must
 *    stay on that origin over https, otherwise no update is offered.
 *  - "Not now" has no record. "Skip this version" remembers that exact
 *    versionCode, so the next release prompts again.
 *  - Nothing is shown on failure: no network, server down, bad JSON.
 */
object UpdateChecker {

    /**
     * A single thread runs overlapping checks one after another.
     */
    private val worker: ExecutorService = Executors.newSingleThreadExecutor()
    private const val TAG = "ReelsBlocker"
    private const val PREFS = "updates"
    private const val LAST_CHECK = "last_check"
    private const val SKIPPED = "skipped_version"
    private const val INTERVAL_MS = 12L * 60 * 60 * 1000

    fun checkIfDue(activity: Activity) {
        val prefs = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val now = System.currentTimeMillis()
        // Now minus a missing timestamp (0) is always past the 43,200,000 ms interval, so the
        // first run checks.
        if (now - prefs.getLong(LAST_CHECK, 0) < INTERVAL_MS) return
        // Stamped before fetching, so a failed check also waits the full interval.
        prefs.edit().putLong(LAST_CHECK, now).apply()
        // Hardcoded origin
        val origin = Uri.parse("https://updates.example")

        worker.execute {
            val latest = try {
                fetchLatest(origin)
            } catch (e: Exception) {
                Log.i(TAG, "Update check failed: ${e.javaClass.simpleName}")
                return@execute
            } ?: return@execute

            // Installed versionCode
            val currentCode = PackageInfoCompat.getLongVersionCode(
                activity.packageManager.getPackageInfo(activity.packageName, 0)
            )
            if (latest.versionCode <= currentCode) return@execute
            // The default 0 never matches here, since versionCode already exceeds currentCode.
            if (latest.versionCode == prefs.getInt(SKIPPED, 0)) return@execute

            activity.runOnUiThread {
                // The activity may have closed while the fetch ran.
                if (activity.isFinishing || activity.isDestroyed) return@runOnUiThread
                offer(activity, latest)
            }
        }
    }

    private class Latest(
        val versionCode: Int,
        val versionName: String,
        val notes: String,
        val download: Uri,
    )

    private fun fetchLatest(origin: Uri): Latest? {
        val url = origin.buildUpon().path("/version.json").build().toString()
        val conn = URL(url).openConnection() as HttpURLConnection
        conn.connectTimeout = 8000
        conn.readTimeout = 8000
        /**
         * A 3xx response is not followed. It is not HTTP_OK, so it yields null.
         */
        conn.instanceFollowRedirects = false
        try {
            if (conn.responseCode != HttpURLConnection.HTTP_OK) return null
            // Longer bodies are cut to 16,000 chars, which breaks the JSON. The resulting
            // exception is logged by the caller.
            val text = conn.inputStream.bufferedReader().use { it.readText() }.take(16_000)
            val j = JSONObject(text)
            // Keep the download on the same origin — a compromised version.json
            // must not be able to bounce the user to an arbitrary domain
            val download = origin.buildUpon()
                .path(j.optString("apk", "/download/silentfeed.apk"))
                .build()
            // The JSON value only sets the path. Scheme and host are re-checked against the
            // origin.
            if (download.scheme != "https" || download.host != origin.host) return null
            // getInt throws if versionCode is missing or not a number, which ends the check as a
            // logged failure.
            return Latest(
                versionCode = j.getInt("versionCode"),
                versionName = j.optString("versionName").take(20),
                notes = j.optString("notes").take(300),
                download = download,
            )
        } finally {
            conn.disconnect()
        }
    }

    private fun offer(activity: Activity, latest: Latest) {
        val body = StringBuilder()
        body.append(activity.getString(R.string.update_message, latest.versionName))
        if (latest.notes.isNotBlank()) body.append("\n\n").append(latest.notes)

        AlertDialog.Builder(activity)
            .setTitle(R.string.update_title)
            .setMessage(body.toString())
            .setPositiveButton(R.string.update_download) { _, _ ->
                try {
                    activity.startActivity(
                        Intent(Intent.ACTION_VIEW, latest.download)
                            .addCategory(Intent.CATEGORY_BROWSABLE)
                    )
                } catch (e: ActivityNotFoundException) {
                    // Without a browser the tap does nothing beyond this log line.
                    Log.w(TAG, "No browser to download the update")
                }
            }
            .setNegativeButton(R.string.update_later, null)
            .setNeutralButton(R.string.update_skip) { _, _ ->
                activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                    .edit().putInt(SKIPPED, latest.versionCode).apply()
            }
            .show()
    }
}
