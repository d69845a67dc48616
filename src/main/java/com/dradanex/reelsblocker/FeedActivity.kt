/*
 * Runs the Instagram web client in a black full-screen layout: a FrameLayout holds a
 * SwipeRefreshLayout around the main WebView, with a launch cover and at most one popup WebView
 * stacked above it. newWebView sets up both main and popup WebViews the same way. It keeps HTTPS
 * pages on allowed hosts in the app, sends other user-clicked links to the browser, and injects
 * the filter script either at document start or after each page load. File uploads and page camera
 * and microphone requests cross asynchronous system prompts through activity-result launchers,
 * with fileCallback, pendingChooser and pendingPermissions carrying the request until the answer
 * arrives. A repeating JavaScript check of the page decides when to remove the launch cover and
 * stop the refresh spinner.
 */
package com.dradanex.reelsblocker

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Outline
import android.net.Uri
import android.os.Bundle
import android.os.Message
import android.provider.MediaStore
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewOutlineProvider
import android.webkit.CookieManager
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import java.io.File
import java.util.Locale
import org.json.JSONObject

/**
 * Shows the Instagram web client in a WebView and injects the content filter
 * script into its pages.
 */
class FeedActivity : AppCompatActivity() {

    /**
     * Main WebView; it is created in onCreate before any listener that reads it.
     */
    private lateinit var web: WebView
    /**
     * Root view; it pads itself by the system insets and holds the refresher, the launch cover and
     * any popup.
     */
    private lateinit var frame: FrameLayout
    private lateinit var refresher: SwipeRefreshLayout
    /**
     * Non-null only while the launch cover is on screen; contentShown clears it.
     */
    private var launchScreen: View? = null
    // Start time of the current content poll; a newer poll makes older
    // callbacks stale.
    private var contentPollStarted = 0L
    /**
     * The single child window opened by the page; while set, it sits on top of the feed, receives
     * back presses and blocks pull-to-refresh.
     */
    private var popup: WebView? = null
    /**
     * Upload callback from the page; it is answered once, with the picked URIs, with null on
     * cancel or failure, or with null when a newer chooser replaces it.
     */
    private var fileCallback: ValueCallback<Array<Uri>>? = null
    /**
     * Chooser parameters held while the camera permission prompt is open.
     */
    private var pendingChooser: WebChromeClient.FileChooserParams? = null
    /**
     * Makes the camera prompt appear at most once per activity instance.
     */
    private var askedCamera = false
    /**
     * Page device requests waiting on a system prompt, each with its filtered resources; a
     * non-empty list means a prompt round is in progress.
     */
    private val pendingPermissions = mutableListOf<Pair<PermissionRequest, List<String>>>()
    /**
     * Android permissions already prompted in the current round, so the re-prompt loop in
     * askDevices ends.
     */
    private val askedPermissions = mutableSetOf<String>()
    // Capture targets created for the current upload picker.
    private val cameraOutputs = mutableListOf<Uri>()

    /**
     * Multi-select results arrive as clipData and are checked before the single data URI; with
     * neither, the result is read as a camera capture. For example, if the chooser offered photo
     * and video capture and the user took a photo, only the jpg target has bytes and is returned.
     * An empty list becomes null, which cancels the upload.
     */
    private val pickMedia = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        val uris = when {
            result.resultCode != RESULT_OK -> emptyList()
            result.data?.clipData != null -> {
                val clip = result.data!!.clipData!!
                (0 until clip.itemCount).map { clip.getItemAt(it).uri }
            }
            result.data?.data != null -> listOf(result.data!!.data!!)
            // Camera capture: only targets that actually received data count.
            else -> cameraOutputs.filter(::hasContent)
        }
        fileCallback?.onReceiveValue(uris.takeIf { it.isNotEmpty() }?.toTypedArray())
        fileCallback = null
    }

    /**
     * The grant result is ignored; launchChooser checks the permission itself, so a denial just
     * leaves out the camera actions.
     */
    private val askCamera = registerForActivityResult(ActivityResultContracts.RequestPermission()) {
        pendingChooser?.let { launchChooser(it) }
        pendingChooser = null
    }

    /**
     * After each prompt, this recomputes the permissions needed by every queued request, including
     * ones queued while the prompt was open, and prompts again for any not yet asked and not held.
     * For example, if request A prompts for CAMERA and request B arrives needing RECORD_AUDIO, a
     * second prompt follows before both are resolved.
     */
    private val askDevices: ActivityResultLauncher<Array<String>> = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) {
        val deduped = pendingPermissions
            .flatMap { it.second.map(::androidPermission) }
            .filter { it !in askedPermissions && !hasPermission(it) }
            .distinct()
        if (deduped.isNotEmpty()) {
            askedPermissions += deduped
            askDevices.launch(deduped.toTypedArray())
            return@registerForActivityResult
        }
        // The queue is snapshotted and cleared before resolving, so a request that arrives
        // afterward starts a fresh round.
        val batch = pendingPermissions.toList()
        pendingPermissions.clear()
        askedPermissions.clear()
        for ((request, resources) in batch) {
            // A partial grant is passed through: a page asking for video and audio with only
            // CAMERA held gets video alone.
            val granted = resources.filter { hasPermission(androidPermission(it)) }
            if (granted.isEmpty()) {
                request.deny()
            } else {
                request.grant(granted.toTypedArray())
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.statusBarColor = Color.BLACK
        window.navigationBarColor = Color.BLACK
        if (applicationInfo.flags and android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE != 0) {
            // Debug builds let you inspect the page with chrome://inspect.
            WebView.setWebContentsDebuggingEnabled(true)
        }

        frame = FrameLayout(this).apply { setBackgroundColor(Color.BLACK) }
        // Padding the root by the bars, cutout and keyboard keeps the page out from under them and
        // shrinks it above the keyboard; consuming the insets stops children from applying them a
        // second time.
        ViewCompat.setOnApplyWindowInsetsListener(frame) { view, insets ->
            val bars = insets.getInsets(
                WindowInsetsCompat.Type.systemBars() or
                    WindowInsetsCompat.Type.ime() or
                    WindowInsetsCompat.Type.displayCutout(),
            )
            view.setPadding(bars.left, bars.top, bars.right, bars.bottom)
            WindowInsetsCompat.CONSUMED
        }
        setContentView(frame)

        // The WebView must exist before the refresher, whose scroll callback reads it.
        web = newWebView()
        refresher = SwipeRefreshLayout(this).apply {
            setColorSchemeColors(Color.WHITE)
            setProgressBackgroundColorSchemeColor(Color.rgb(38, 38, 38))
            // Pull-to-refresh only at the top of the feed, with no popup open.
            setOnChildScrollUpCallback { _, _ ->
                popup != null || web.scrollY > 0 || !onFeed()
            }
            setOnRefreshListener {
                // The spinner stays until the reloaded page shows content.
                web.reload()
                waitForContent()
            }
            addView(web, matchParent())
        }
        frame.addView(refresher, matchParent())

        // Back first walks popup history, then closes the popup, then walks main history, and
        // finally backgrounds the task instead of finishing, so the loaded page stays alive.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                val childWindow = popup
                when {
                    childWindow != null -> if (childWindow.canGoBack()) {
                        childWindow.goBack()
                    } else {
                        closePopup()
                    }
                    web.canGoBack() -> web.goBack()
                    else -> moveTaskToBack(true)
                }
            }
        })

        // A restored instance reloads its saved history and shows no launch cover.
        if (savedInstanceState != null) {
            web.restoreState(savedInstanceState)
        } else {
            showLaunchScreen()
            web.loadUrl(home())
        }
        // Runs on both paths; with no cover it only settles the spinner state.
        waitForContent()
        UpdateChecker.checkIfDue(this)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Saves the main WebView's history into the bundle that onCreate restores; the popup is
        // not saved.
        web.saveState(outState)
    }

    override fun onPause() {
        super.onPause()
        // Persist cookies so the login survives the process being killed.
        CookieManager.getInstance().flush()
    }

    override fun onDestroy() {
        // The popup is removed and destroyed before the main WebView.
        closePopup()
        web.destroy()
        super.onDestroy()
    }

    private fun launchChooser(params: WebChromeClient.FileChooserParams) {
        val types = params.acceptTypes
            .flatMap { it.split(',') }
            .map { it.trim().lowercase() }
            .filter(String::isNotEmpty)
        // Capture targets belong only to the picker now opening, so earlier ones are dropped.
        cameraOutputs.clear()
        val actions = mutableListOf<Intent>()
        // Camera actions are offered only when the permission is held.
        if (hasPermission(Manifest.permission.CAMERA)) {
            if (accepts(types, "image")) {
                actions += cameraIntent(MediaStore.ACTION_IMAGE_CAPTURE, "jpg")
            }
            if (accepts(types, "video")) {
                actions += cameraIntent(MediaStore.ACTION_VIDEO_CAPTURE, "mp4")
            }
        }
        val filters = types.filter { '/' in it }.ifEmpty { listOf("*/*") }
        val documents = Intent(Intent.ACTION_GET_CONTENT).addCategory(Intent.CATEGORY_OPENABLE).apply {
            type = if (filters.size == 1) filters[0] else "*/*"
            if (filters.size > 1) putExtra(Intent.EXTRA_MIME_TYPES, filters.toTypedArray())
            if (params.mode == WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE) {
                putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
            }
        }
        // An explicit capture request goes straight to the camera; otherwise
        // the camera actions are offered next to the document picker.
        val intent = if (params.isCaptureEnabled && actions.isNotEmpty()) {
            // When both image and video capture are possible, image wins because it was added
            // first.
            actions.first()
        } else {
            Intent.createChooser(documents, null)
                .putExtra(Intent.EXTRA_INITIAL_INTENTS, actions.toTypedArray())
        }
        // When the launch succeeds, pickMedia answers the callback.
        try { pickMedia.launch(intent) } catch (_: ActivityNotFoundException) {
            // No app can handle the picker: cancel the upload.
            fileCallback?.onReceiveValue(null)
            fileCallback = null
        }
    }

    /**
     * An empty type list accepts everything. For example, the single entry .mov accepts video but
     * not image.
     */
    private fun accepts(types: List<String>, family: String): Boolean {
        if (types.isEmpty() || types.any { it == "*/*" || it.startsWith("$family/") }) return true
        // Accept types may also be plain file extensions.
        val extensions = if (family == "image") IMAGE_EXTENSIONS else VIDEO_EXTENSIONS
        return types.any { it in extensions }
    }

    /**
     * Each call makes a new timestamped file under cache/camera, shares it through the
     * packageName.files FileProvider authority and records its URI so pickMedia can check it
     * later. Putting the URI in clipData as well lets the read and write grant flags reach the
     * camera app.
     */
    private fun cameraIntent(action: String, extension: String): Intent {
        val directory = File(cacheDir, "camera").apply { mkdirs() }
        // Remove capture files older than an hour left by earlier pickers.
        directory.listFiles()?.filter {
            System.currentTimeMillis() - it.lastModified() > CAMERA_OUTPUT_TTL_MS
        }?.forEach(File::delete)
        // Photo and video targets made in the same millisecond still differ by their extension.
        val file = File(directory, "silentfeed-${System.currentTimeMillis()}.$extension")
        val uri = FileProvider.getUriForFile(this, "$packageName.files", file)
        cameraOutputs += uri
        return Intent(action).apply {
            putExtra(MediaStore.EXTRA_OUTPUT, uri)
            clipData = ClipData.newRawUri(null, uri)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        }
    }

    /**
     * A target counts only if it opens and has a size above zero; a missing file, an error or an
     * empty capture gives false.
     */
    private fun hasContent(uri: Uri): Boolean = runCatching {
        contentResolver.openFileDescriptor(uri, "r")?.use { it.statSize > 0L } == true
    }.getOrDefault(false)

    /** True when the main WebView shows the root of an Instagram feed host. */
    private fun onFeed(): Boolean {
        // For example, the home address with path "/" counts as the feed, while a path such as
        // /explore/ does not.
        val address = web.url ?: return false
        val parsed = Uri.parse(address) ?: return false
        return parsed.host in FILTER_HOSTS &&
            (parsed.path.isNullOrEmpty() || parsed.path == "/")
    }

    /** Shows the app icon on black until the feed has content. */
    private fun showLaunchScreen() {
        // 96 dp converted to pixels for the logo size.
        val sizePx = (96 * resources.displayMetrics.density).toInt()
        val logo = ImageView(this).apply {
            setImageResource(R.mipmap.ic_feed)
            clipToOutline = true
            outlineProvider = object : ViewOutlineProvider() {
                override fun getOutline(view: View, outline: Outline) {
                    // The corner radius is 22% of the width, so a 96 dp logo gets about 21 dp
                    // corners.
                    outline.setRoundRect(0, 0, view.width, view.height, view.width * 0.22f)
                }
            }
        }
        val cover = FrameLayout(this).apply {
            setBackgroundColor(Color.BLACK)
            // Being clickable stops touches from reaching the WebView beneath the cover.
            isClickable = true
            addView(logo, FrameLayout.LayoutParams(sizePx, sizePx, Gravity.CENTER))
        }
        launchScreen = cover
        // Added after the refresher, so it is drawn on top of the page.
        frame.addView(cover, matchParent())
    }

    private fun waitForContent() {
        // A new start time invalidates any poll chain already running.
        contentPollStarted = System.currentTimeMillis()
        pollContent()
    }

    /**
     * The script returns true when main holds an article, or, away from the root path, when main
     * has any child. evaluateJavascript returns JSON, so a true result arrives as the string
     * "true".
     */
    private fun pollContent() {
        if (isDestroyed) return
        val started = contentPollStarted
        web.evaluateJavascript(
            "(function(){var m=document.querySelector('main');return !!(m&&(m.querySelector('article')||(location.pathname!=='/'&&m.childElementCount)))})()",
        ) { result ->
            if (started != contentPollStarted) return@evaluateJavascript
            // After 10 s the page is revealed anyway; at 150 ms a round, that is roughly 67
            // checks.
            if (result == "true" || System.currentTimeMillis() - started > CONTENT_REVEAL_MAX_MS) {
                contentShown()
            } else {
                // Posting on the WebView ties the next check to its message queue.
                web.postDelayed({ pollContent() }, CONTENT_POLL_MS)
            }
        }
    }

    /**
     * Always stops the spinner, but fades the cover only once: launchScreen is cleared before the
     * animation, so later calls return early.
     */
    private fun contentShown() {
        refresher.isRefreshing = false
        val cover = launchScreen ?: return
        launchScreen = null
        cover.animate().alpha(0f).setDuration(180).withEndAction {
            frame.removeView(cover)
        }.start()
    }

    private fun matchParent() = FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.MATCH_PARENT,
        FrameLayout.LayoutParams.MATCH_PARENT,
    )

    private fun home(): String = HOME_FOLLOWING

    /**
     * Used for both the main view and popups, so every window gets the same settings, cookie
     * policy, filter script and clients.
     */
    @android.annotation.SuppressLint("SetJavaScriptEnabled")
    private fun newWebView(): WebView = WebView(this).apply webView@{
        setBackgroundColor(Color.BLACK)
        settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            // Lets the page start media without a tap.
            mediaPlaybackRequiresUserGesture = false
            mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            allowFileAccess = false
            allowContentAccess = false
            // Needed for window.open to reach onCreateWindow.
            setSupportMultipleWindows(true)
            setOffscreenPreRaster(true)
            // Drop the WebView markers from the user agent.
            userAgentString = userAgentString
                .replace("; wv", "")
                .replace(Regex(""" Version/[0-9.]+"""), "")
        }
        // Keeps the renderer at important priority while visible; the second argument waives that
        // when the view is not visible.
        setRendererPriorityPolicy(WebView.RENDERER_PRIORITY_IMPORTANT, true)
        // The CookieManager singleton is shared, so these settings apply to every WebView.
        CookieManager.getInstance().apply {
            setAcceptCookie(true)
            setAcceptThirdPartyCookies(this@webView, false)
        }
        installFilter(this)

        webViewClient = object : WebViewClient() {
            // Returning false lets allowed loads proceed; every other load is blocked. Only a
            // main-frame load with a user gesture opens the browser, so redirects started by
            // scripts open nothing.
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                val address = request.url
                if (isInstagram(address)) return false
                if (request.isForMainFrame && request.hasGesture()) openExternally(address)
                // A popup with no history left closes once it leaves Instagram.
                if (view === popup && request.isForMainFrame && !view.canGoBack()) {
                    // Posting defers the destroy out of this callback, and the identity check
                    // skips it if the popup was already closed or replaced.
                    view.post { if (popup === view) closePopup() }
                }
                return true
            }

            // This second check runs when a page actually starts loading and closes popups that
            // reach a non-Instagram page. A blank page is excluded because new windows commonly
            // begin there.
            override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
                val address = Uri.parse(url)
                // A popup that navigates off Instagram closes and hands the
                // link to the browser.
                if (view === popup && url != "about:blank" && !isInstagram(address)) {
                    view.stopLoading()
                    view.post { if (popup === view) closePopup() }
                    openExternally(address)
                }
            }

            override fun onPageFinished(view: WebView, url: String) {
                // With document-start support, installFilter has already registered the script, so
                // this fallback only runs without it.
                if (WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) return
                if (Uri.parse(url).host in FILTER_HOSTS) view.evaluateJavascript(filterScript(), null)
            }
        }
        webChromeClient = object : WebChromeClient() {
            override fun onShowFileChooser(
                view: WebView,
                callback: ValueCallback<Array<Uri>>,
                params: WebChromeClient.FileChooserParams,
            ): Boolean {
                // Any unanswered earlier upload is cancelled before it is replaced.
                fileCallback?.onReceiveValue(null)
                fileCallback = callback
                // Ask for the camera once; the picker opens whatever the answer.
                if (hasPermission(Manifest.permission.CAMERA) || askedCamera) {
                    launchChooser(params)
                } else {
                    askedCamera = true
                    pendingChooser = params
                    askCamera.launch(Manifest.permission.CAMERA)
                }
                // Returning true tells the WebView that this code will answer the callback.
                return true
            }

            override fun onPermissionRequest(request: PermissionRequest) = handleDeviceRequest(request)

            override fun onCreateWindow(
                view: WebView, isDialog: Boolean, isUserGesture: Boolean, resultMsg: Message,
            ): Boolean {
                // Only a user-initiated window gets a popup WebView.
                if (!isUserGesture || view === popup) return false
                // Any existing popup is closed so there is never more than one.
                closePopup()
                val child = newWebView()
                popup = child
                frame.addView(child, matchParent())
                (resultMsg.obj as WebView.WebViewTransport).webView = child
                // Sending the message hands the child WebView to the page's new window.
                resultMsg.sendToTarget()
                return true
            }

            override fun onCloseWindow(window: WebView) {
                // Closes the popup when the page asks for its window to close.
                if (window === popup) closePopup()
            }
        }
    }

    private fun closePopup() {
        // popup is cleared before the view is destroyed, so posted close actions see a mismatch
        // and do nothing.
        val child = popup ?: return
        popup = null
        frame.removeView(child)
        child.destroy()
    }

    private fun handleDeviceRequest(request: PermissionRequest) {
        // Only camera and microphone resources are considered; any other resource is never
        // granted.
        val resources = request.resources.filter {
            it == PermissionRequest.RESOURCE_VIDEO_CAPTURE ||
                it == PermissionRequest.RESOURCE_AUDIO_CAPTURE
        }
        // Only HTTPS pages on the call hosts may use the camera and microphone.
        if (request.origin.scheme != "https" || request.origin.host !in CALL_HOSTS || resources.isEmpty()) {
            request.deny()
            return
        }
        val needed = resources.map(::androidPermission).filter { !hasPermission(it) }
        // When every permission is already held, the request is granted at once without a prompt.
        if (needed.isEmpty()) {
            request.grant(resources.toTypedArray())
            return
        }
        // Requests arriving while a prompt is open are queued; each is later
        // granted only the device permissions it then holds.
        val startPrompt = pendingPermissions.isEmpty()
        pendingPermissions += (request to resources)
        if (startPrompt) {
            askedPermissions += needed
            askDevices.launch(needed.distinct().toTypedArray())
        }
    }

    /**
     * Any resource other than video maps to RECORD_AUDIO; it is only called with the two filtered
     * resource kinds.
     */
    private fun androidPermission(resource: String) =
        if (resource == PermissionRequest.RESOURCE_VIDEO_CAPTURE)
            Manifest.permission.CAMERA else Manifest.permission.RECORD_AUDIO

    private fun hasPermission(permission: String) =
        ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED

    private fun installFilter(webView: WebView) {
        // Registers the script with one HTTPS origin rule per filter host.
        if (WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) {
            // Runs before the page's own scripts on the filtered hosts.
            WebViewCompat.addDocumentStartJavaScript(
                webView,
                filterScript(),
                FILTER_HOSTS.map { "https://$it" }.toSet(),
            )
        } else {
            Log.w(TAG, "WebView without document-start scripts: filter applied after page load")
        }
    }

    /**
     * Fixed flags are combined with the BlockerState settings and the asset is wrapped in a
     * function that sees them as __rbCfg. A document-start script is fixed when its WebView is
     * created, so settings changes reach that path only in later WebViews; the page-finished
     * fallback rebuilds the script on every load.
     */
    private fun filterScript(): String {
        val state = BlockerState(this)
        val cfg = JSONObject()
            .put("hideAds", true)
            .put("hideSuggested", true)
            .put("followingFeed", true)
            .put("blockReels", state.blockReels)
            .put("allowDmReels", state.allowDmReels)
            .put("hideExplore", state.blockExplore)
            .put("skipStoryAds", true)
            .put("debug", state.debugMode)
            .put("app", true)
        val source = assets.open(FILTER_ASSET).bufferedReader().use { it.readText() }
        return "(function () {\nvar __rbCfg = $cfg;\n$source\n})();"
    }

    // Links that stay inside the app: HTTPS on an allowed host, except the
    // outbound link redirector.
    private fun isInstagram(url: Uri): Boolean {
        // Plain HTTP and addresses with no host always leave the app.
        if (url.scheme != "https" || url.host == null) return false
        // The redirector is a subdomain of an allowed host, so it must be rejected before the
        // suffix check.
        if (url.host == "l.instagram.com") return false
        return ALLOWED_HOSTS.any { url.host == it || url.host!!.endsWith(".$it") }
    }

    private fun openExternally(url: Uri) {
        // Outbound links are wrapped in Instagram's redirector; skip the hop
        // and hand the destination straight to the browser app.
        val target = if (url.host == "l.instagram.com")
            // The destination comes from the u query parameter; without one, the redirector
            // address itself is used.
            url.getQueryParameter("u")?.let(Uri::parse) ?: url else url
        // Only web links are handed to the browser.
        if (target.scheme?.lowercase(Locale.ROOT) !in setOf("http", "https")) {
            Log.w(TAG, "Refused to open a non-web link")
            return
        }
        // The BROWSABLE category limits the intent to activities that accept web links.
        val intent = Intent(Intent.ACTION_VIEW, target).addCategory(Intent.CATEGORY_BROWSABLE)
        try {
            startActivity(intent)
        } catch (_: ActivityNotFoundException) {
            // No browser installed - nothing useful to do.
            Log.w(TAG, "No browser to open a link")
        }
    }

    companion object {
        private const val TAG = "ReelsBlocker"
        private const val FILTER_ASSET = "web_filter.js"
        // Instagram's home page, asking for the following feed.
        private const val HOME_FOLLOWING = "https://www.instagram.com/?variant=following"
        private val IMAGE_EXTENSIONS = setOf(
            ".jpg", ".jpeg", ".png", ".heic", ".heif", ".webp", ".gif",
        )
        private val VIDEO_EXTENSIONS = setOf(".mp4", ".mov", ".webm", ".m4v")
        /**
         * Suffix-matched by isInstagram, so subdomains of these hosts are allowed too.
         */
        private val ALLOWED_HOSTS = listOf("instagram.com", "facebook.com", "accountscenter.meta.com")
        /**
         * Exact host set shared by onFeed, the filter injection and CALL_HOSTS.
         */
        private val FILTER_HOSTS = setOf("www.instagram.com", "instagram.com", "call.instagram.com")
        // Hosts whose pages may request the camera and microphone.
        private val CALL_HOSTS = FILTER_HOSTS
        /**
         * One hour, in milliseconds.
         */
        private const val CAMERA_OUTPUT_TTL_MS = 60L * 60 * 1000
        /**
         * Delay between page checks while waiting for content.
         */
        private const val CONTENT_POLL_MS = 150L
        /**
         * Upper limit on how long the cover and spinner wait.
         */
        private const val CONTENT_REVEAL_MAX_MS = 10_000L
    }
}
