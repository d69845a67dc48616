package com.dradanex.reelsblocker

import androidx.appcompat.app.AppCompatActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AppTest {

    private val app = RuntimeEnvironment.getApplication()

    private fun <T : AppCompatActivity> open(activity: Class<T>): T =
        Robolectric.buildActivity(activity, launcherIntent(activity)).setup().get()

    @Test
    fun bothLauncherEntriesOpenWithTheirLayoutsAndThemes() {
        val launchers = listOf(MainActivity::class.java, FeedActivity::class.java).map {
            app.packageManager.resolveActivity(launcherIntent(it), 0)!!.loadLabel(app.packageManager).toString()
        }
        assertEquals(listOf(app.getString(R.string.app_name), app.getString(R.string.feed_app_name)), launchers)

        val main = open(MainActivity::class.java)
        assertNotNull(main.supportActionBar)
        assertEquals(9, views(main, com.google.android.material.switchmaterial.SwitchMaterial::class.java).size)
        val feed = launchFeed().get()
        assertNull(feed.supportActionBar)
        assertEquals(1, views(feed, android.webkit.WebView::class.java).size)
    }

    @Test
    fun everyFieldOfRNamesTheSameResourceInTheLinkedTable() {
        for (type in R::class.java.classes) {
            for (field in type.fields) {
                val id = field.getInt(null)
                assertEquals(type.simpleName, app.resources.getResourceTypeName(id))
                assertEquals(field.name, app.resources.getResourceEntryName(id).replace('.', '_'))
            }
        }
    }
}
