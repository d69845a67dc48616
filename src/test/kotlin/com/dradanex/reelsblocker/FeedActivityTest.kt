package com.dradanex.reelsblocker

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.provider.MediaStore
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.FrameLayout
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import java.io.File
import java.time.Duration
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FeedActivityTest {

    private val app = RuntimeEnvironment.getApplication()
    private val activity = launchFeed().get()
    private val web = views(activity, WebView::class.java).first()

    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** The page answers the launch screen's content poll. */
    private fun answerPoll(contentShown: Boolean) {
        shadowOf(web).lastEvaluatedJavascriptCallback.onReceiveValue(contentShown.toString())
        idle(500)
    }

    private fun back() = activity.onBackPressedDispatcher.onBackPressed()

    private fun openWindow(userGesture: Boolean): WebView? {
        val transport = web.WebViewTransport()
        val message = Message.obtain(Handler(Looper.getMainLooper())).apply { obj = transport }
        val opened = shadowOf(web).webChromeClient.onCreateWindow(web, false, userGesture, message)
        return if (opened) transport.webView else null
    }

    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    private fun answerPermissions(vararg granted: String) {
        val asked = shadowOf(activity).lastRequestedPermission
        shadowOf(app).grantPermissions(*granted)
        val results = asked.requestedPermissions.map {
            if (it in granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        }
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, results.toIntArray())
    }

    @Test
    fun opensTheFollowingFeedBehindTheLaunchScreenAndRunsTheFilterWithTheSettings() {
        assertEquals("https://www.instagram.com/?variant=following", shadowOf(web).lastLoadedUrl)
        val frame = web.parent.parent as FrameLayout
        assertEquals(2, frame.childCount)
        answerPoll(false)
        assertEquals(2, frame.childCount)
        answerPoll(true)
        assertEquals(1, frame.childCount)

        BlockerState(app).apply { blockReels = false; debugMode = true }
        shadowOf(web).webViewClient.onPageFinished(web, "https://www.instagram.com/")
        val script = shadowOf(web).lastEvaluatedJavascript
        val asset = app.assets.open("web_filter.js").bufferedReader().readText()
        assertTrue(script.startsWith("(function () {\nvar __rbCfg = {"))
        assertTrue(script.contains(""""blockReels":false,"allowDmReels":false,"hideExplore":true"""))
        assertTrue(script.contains(""""debug":true"""))
        assertTrue(script.endsWith("$asset\n})();"))
    }

    @Test
    fun pullToRefreshReloadsAtTheTopOfTheFeedOnly() {
        val refresher = views(activity, SwipeRefreshLayout::class.java).single()
        assertFalse(refresher.canChildScrollUp())
        web.scrollTo(0, 100)
        assertTrue(refresher.canChildScrollUp())
        web.scrollTo(0, 0)

        refresher.isRefreshing = true
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (listener.get(refresher) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        assertEquals(1, shadowOf(web).reloadInvocations)
        answerPoll(false)
        assertTrue(refresher.isRefreshing)
        answerPoll(true)
        assertFalse(refresher.isRefreshing)

        web.loadUrl("https://www.instagram.com/direct/inbox/")
        assertTrue(refresher.canChildScrollUp())
    }

    @Test
    fun backGoesBackInThePopupThenClosesItThenThePageThenLeaves() {
        val popup = openWindow(userGesture = true)!!
        shadowOf(popup).setCanGoBack(true)
        back()
        assertEquals(1, shadowOf(popup).goBackInvocations)
        shadowOf(popup).setCanGoBack(false)
        back()
        assertTrue(shadowOf(popup).wasDestroyCalled())
        assertEquals(listOf(web), views(activity, WebView::class.java))

        shadowOf(web).setCanGoBack(true)
        back()
        assertEquals(1, shadowOf(web).goBackInvocations)
        shadowOf(web).setCanGoBack(false)
        back()
        assertTrue(shadowOf(activity).isTaskMovedToBack)
    }

    @Test
    fun linksOffInstagramOpenInTheBrowserAndUserWindowsGetOnePopup() {
        val client = shadowOf(web).webViewClient
        assertFalse(client.shouldOverrideUrlLoading(web, request("https://www.instagram.com/p/abc/")))
        assertNull(shadowOf(activity).nextStartedActivity)
        assertTrue(client.shouldOverrideUrlLoading(web, request("https://l.instagram.com/?u=https%3A%2F%2Fsite.example%2Fa&e=1")))
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals(Uri.parse("https://site.example/a"), opened.data)
        assertTrue(client.shouldOverrideUrlLoading(web, request("https://l.instagram.com/?u=intent%3A%2F%2Fx")))
        assertTrue(client.shouldOverrideUrlLoading(web, request("market://details?id=x")))
        assertNull(shadowOf(activity).nextStartedActivity)

        assertNull(openWindow(userGesture = false))
        val first = openWindow(userGesture = true)!!
        val second = openWindow(userGesture = true)!!
        assertTrue(shadowOf(first).wasDestroyCalled())
        assertEquals(listOf(web, second), views(activity, WebView::class.java))
    }

    private class Params(private val types: Array<String>) : WebChromeClient.FileChooserParams() {
        override fun getMode() = MODE_OPEN
        override fun getAcceptTypes() = types
        override fun isCaptureEnabled() = false
        override fun getTitle(): CharSequence? = null
        override fun getFilenameHint(): String? = null
        override fun createIntent() = Intent()
    }

    @Test
    fun fileChooserOffersDocumentsAndCameraAndHandsBackTheChoice() {
        val answers = mutableListOf<List<Uri>?>()
        val callback = ValueCallback<Array<Uri>?> { answers += it?.toList() }
        val chrome = shadowOf(web).webChromeClient
        fun choose(vararg types: String): Intent {
            chrome.onShowFileChooser(web, callback, Params(arrayOf(*types)))
            return shadowOf(activity).nextStartedActivityForResult.intent
        }

        // The first chooser asks for the camera; once allowed, capture is offered beside the picker.
        chrome.onShowFileChooser(web, callback, Params(arrayOf("image/*")))
        answerPermissions(Manifest.permission.CAMERA)
        val chooser = shadowOf(activity).nextStartedActivityForResult.intent
        val documents = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_GET_CONTENT, documents.action)
        assertEquals("image/*", documents.type)
        val camera = chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS, Intent::class.java)!!.single()
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.action)
        val photo = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
        assertEquals("com.dradanex.reelsblocker.files", photo.authority)
        File(File(app.cacheDir, "camera"), photo.lastPathSegment!!).writeBytes(byteArrayOf(1, 2, 3))
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, null)

        val picked = Uri.parse("content://docs/1")
        shadowOf(activity).receiveResult(choose("video/mp4", ".mov"), Activity.RESULT_OK, Intent().setData(picked))
        shadowOf(activity).receiveResult(choose(), Activity.RESULT_CANCELED, null)
        assertEquals(listOf(listOf(photo), listOf(picked), null), answers)
    }

    private class Request(origin: String, private vararg val wanted: String) : PermissionRequest() {
        private val from = Uri.parse(origin)
        var answer: List<String>? = null
        override fun getOrigin() = from
        override fun getResources() = arrayOf(*wanted)
        override fun grant(resources: Array<String>) { answer = resources.toList() }
        override fun deny() { answer = emptyList() }
    }

    @Test
    fun cameraAndMicrophoneGoOnlyToCallHostsAndOnlyWhatAndroidAllowed() {
        val chrome = shadowOf(web).webChromeClient
        val video = PermissionRequest.RESOURCE_VIDEO_CAPTURE
        val audio = PermissionRequest.RESOURCE_AUDIO_CAPTURE
        val elsewhere = Request("https://site.example", video).also(chrome::onPermissionRequest)
        val plain = Request("http://call.instagram.com", video).also(chrome::onPermissionRequest)
        assertEquals(emptyList<String>(), elsewhere.answer)
        assertEquals(emptyList<String>(), plain.answer)

        val call = Request("https://call.instagram.com", video, audio).also(chrome::onPermissionRequest)
        assertNull(call.answer)
        assertArrayEquals(
            arrayOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO),
            shadowOf(activity).lastRequestedPermission.requestedPermissions,
        )
        answerPermissions(Manifest.permission.CAMERA)
        assertEquals(listOf(video), call.answer)
    }
}
