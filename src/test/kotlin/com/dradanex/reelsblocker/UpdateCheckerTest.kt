/*
 * Tests of the update check that FeedActivity runs at launch, against a local HTTPS server started
 * once for the whole class. Each test writes version.json into the served folder, or deletes it,
 * opens the feed with a chosen last-check time, waits for the check and inspects the dialog it
 * leaves. Dialogs and started activities are read through Robolectric shadows, and the skipped
 * version through the "updates" preferences.
 */
package com.dradanex.reelsblocker

import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import java.io.File
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The update check against the stand-in update server of stubs/update-server. */
@RunWith(RobolectricTestRunner::class)
class UpdateCheckerTest {

    companion object {
        private val site = File("target/update-site")
        private lateinit var server: Process

        @BeforeClass
        @JvmStatic
        fun startServer() {
            val java = File(System.getProperty("java.home"), "bin/java").path
            // Runs the server's single Java source file directly, with the same JDK that runs the
            // tests.
            server = ProcessBuilder(java, "stubs/update-server/UpdateServer.java", site.path, "target/update-stub")
                .redirectErrorStream(true).start()
            val output = server.inputStream.bufferedReader()
            // Blocks until the server reports that it is serving, so no check runs before it
            // listens. End of output means the process exited, and the class fails here.
            while (true) {
                val line = output.readLine() ?: error("update server stopped")
                if (line.startsWith("Serving")) break
            }
        }

        @AfterClass
        @JvmStatic
        fun stopServer() {
            server.destroy()
        }
    }

    private val app = RuntimeEnvironment.getApplication()
    private val hour = 60 * 60 * 1000L
    /**
     * The last opened feed, so a test can see what a dialog button started.
     */
    private var lastFeed: FeedActivity? = null

    private fun publish(json: String?) {
        val file = File(site, "version.json")
        // Null removes the file, so the server answers 404.
        if (json == null) file.delete() else file.writeText(json)
    }

    /** Opens the web feed and waits for its update check; returns the update dialog, if any. */
    private fun check(lastCheck: Long = 0L): Dialog? {
        // Reset so that getLatestDialog returns null when this check shows nothing.
        ShadowDialog.reset()
        val feed = launchFeed(lastCheck).get()
        awaitUpdateCheck()
        lastFeed = feed
        return ShadowDialog.getLatestDialog()
    }

    private fun Dialog?.press(button: Int) {
        (this as AlertDialog).getButton(button).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun skipped() = app.getSharedPreferences("updates", 0).getInt("skipped_version", 0)

    @Test
    fun newerVersionOffersDownloadNotNowAndSkip() {
        // 13 is offered and 12 is not (see the next test), so 13 counts as newer.
        publish("""{"versionCode": 13, "versionName": "0.7.0", "apk": "/download/app-0.7.0.apk"}""")
        val offer = check() as AlertDialog
        assertEquals("Version 0.7.0 is available.", offer.findViewById<TextView>(android.R.id.message)!!.text)
        offer.press(DialogInterface.BUTTON_POSITIVE)
        val download = shadowOf(lastFeed).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, download.action)
        // The apk path is relative and is resolved against the update server's base address.
        assertEquals(Uri.parse("https://updates.example/download/app-0.7.0.apk"), download.data)

        // Not now stores nothing, while Skip stores 13, after which the same version is no longer
        // offered.
        check().press(DialogInterface.BUTTON_NEGATIVE)
        assertEquals(0, skipped())
        check().press(DialogInterface.BUTTON_NEUTRAL)
        assertEquals(13, skipped())
        assertNull(check())
    }

    @Test
    fun noOfferForTheSameVersionWithinTwelveHoursOrOnABadAnswer() {
        publish("""{"versionCode": 12, "versionName": "0.6.0"}""")
        assertNull(check())
        publish("""{"versionCode": 13, "versionName": "0.7.0"}""")
        // Eleven hours since the last check is inside the twelve-hour wait, so no check runs.
        assertNull(check(lastCheck = System.currentTimeMillis() - 11 * hour))
        // An answer without versionCode is ignored.
        publish("""{"versionName": "0.7.0"}""")
        assertNull(check())
        publish(null)
        assertNull(check())
        publish("""{"versionCode": 13, "versionName": "0.7.0"}""")
        // Thirteen hours is past the wait, so the check runs and offers 13.
        assertFalse(check(lastCheck = System.currentTimeMillis() - 13 * hour) == null)
        // Once 13 is installed, the server's 13 is the same version.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).longVersionCode = 13
        assertNull(check())
    }
}
