package com.dradanex.reelsblocker

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.provider.Settings
import android.view.View
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog

/**
 * Starts the app in its host here, Robolectric, as a phone would: the accessibility service
 * enabled and connected, then the two launcher entries of the manifest. What each screen shows
 * is saved as a PNG under target/screens. Not a test: start.sh runs it.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {

    private val screens = File("target/screens").apply { mkdirs() }

    private fun save(view: View, name: String) {
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val file = File(screens, "$name.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Saved ${file.absolutePath}")
    }

    private fun open(activity: Class<out Activity>): Activity =
        Robolectric.buildActivity(activity, launcherIntent(activity)).setup().get()

    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        // The user turns the service on in the accessibility settings, and Android binds it.
        Settings.Secure.putString(
            app.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, "${app.packageName}/.BlockerService",
        )
        connectService()
        save(open(MainActivity::class.java).window.decorView, "settings")

        val feed = open(FeedActivity::class.java)
        // The update check asks the update server; its answer, if any, shows over the feed.
        awaitUpdateCheck()
        save(feed.window.decorView, "feed")
        ShadowDialog.getLatestDialog()?.let { save(it.window!!.decorView, "update") }
    }
}
