/*
 * Shared helpers for the Robolectric tests. They start BlockerService and run its connect
 * callback, open activities with the same intent the manifest's launcher entry produces, collect
 * views by walking the view tree, and wait for the update check's background work. launchFeed
 * stores the last-check time in the "updates" preferences before it builds FeedActivity, so the
 * check that runs at launch reads that value. Call awaitUpdateCheck only after a launch. It drains
 * the UpdateChecker worker, then runs the main looper so that work posted back to it, such as the
 * offer dialog, takes effect.
 */
package com.dradanex.reelsblocker

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import java.util.concurrent.ExecutorService
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** Creates BlockerService and connects it, as Android does once the user enables it. */
fun connectService(): BlockerService = Robolectric.setupService(BlockerService::class.java).also {
    // setupService only creates the service, and onServiceConnected is protected in
    // AccessibilityService, so reflection makes it run the step Android takes when the user
    // enables the service.
    BlockerService::class.java.getDeclaredMethod("onServiceConnected").apply { isAccessible = true }.invoke(it)
}

/** The intent of the manifest's launcher entry for [activity], as the launcher sends it. */
fun launcherIntent(activity: Class<*>): Intent {
    val app = RuntimeEnvironment.getApplication()
    val launchers = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
    // single throws unless exactly one launcher entry names the activity, so a test fails here if
    // the manifest does not expose the activity to the launcher.
    val entry = app.packageManager.queryIntentActivities(launchers, 0).single { it.activityInfo.name == activity.name }
    // Intent(launchers) copies the action, the LAUNCHER category and the package; NEW_TASK is
    // added because the launcher starts apps in a new task.
    return Intent(launchers).setClassName(app, entry.activityInfo.name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
}

/** Opens the web feed from its launcher entry; [lastUpdateCheck] stamps when the update check last ran. */
fun launchFeed(lastUpdateCheck: Long = System.currentTimeMillis()): ActivityController<FeedActivity> {
    // commit writes synchronously, so the value is stored before the activity reads it. The
    // default of now means a check has just run.
    RuntimeEnvironment.getApplication().getSharedPreferences("updates", 0).edit()
        .putLong("last_check", lastUpdateCheck).commit()
    return Robolectric.buildActivity(FeedActivity::class.java, launcherIntent(FeedActivity::class.java)).setup()
}

/** Every view of [type] on [activity]'s screen, in layout order. */
fun <T : View> views(activity: Activity, type: Class<T>): List<T> {
    val found = mutableListOf<T>()
    fun walk(view: View) {
        if (type.isInstance(view)) found += type.cast(view)
        // Depth-first and parent before children, so views come out in layout order.
        if (view is ViewGroup) for (i in 0 until view.childCount) walk(view.getChildAt(i))
    }
    walk(activity.window.decorView)
    return found
}

/** Waits until the update checks under way have answered, and shows what they offer. */
fun awaitUpdateCheck() {
    val worker = UpdateChecker::class.java.getDeclaredField("worker").apply { isAccessible = true }
    (worker.get(UpdateChecker) as ExecutorService).submit {}.get()
    shadowOf(Looper.getMainLooper()).idle()
}
