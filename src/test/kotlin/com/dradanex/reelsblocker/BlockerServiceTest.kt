package com.dradanex.reelsblocker

import android.accessibilityservice.AccessibilityService
import android.content.Context
import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.view.View
import android.view.ViewConfiguration
import android.view.WindowManager
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import android.widget.TextView
import java.io.File
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowAccessibilityRecord
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowPath
import org.robolectric.shadows.ShadowWindowManagerImpl

private const val IG = "com.instagram.android"

/** Builds an Instagram screen node: its view id, label, bounds and children. */
fun node(
    id: String? = null,
    desc: String? = null,
    text: String? = null,
    rect: Rect = Rect(),
    kids: List<AccessibilityNodeInfo> = emptyList(),
    setup: AccessibilityNodeInfo.() -> Unit = {},
): AccessibilityNodeInfo = AccessibilityNodeInfo.obtain().apply {
    packageName = IG
    if (id != null) viewIdResourceName = "$IG:id/$id"
    contentDescription = desc
    this.text = text
    setBoundsInScreen(rect)
    isVisibleToUser = true
    setup()
    kids.forEach { shadowOf(this).addChild(it) }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [SearchableNode::class], qualifiers = "w360dp-h640dp-mdpi")
class BlockerServiceTest {

    private val app = RuntimeEnvironment.getApplication()
    private val state = BlockerState(app)
    private lateinit var service: BlockerService

    @Before
    fun connect() {
        // The action cooldown counts from boot, so the clock starts past it.
        idle(2_000)
        service = connectService()
    }

    @After
    fun disconnect() = service.onDestroy()

    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    private fun tabBar(selected: String? = null, homeClickable: Boolean = true, bounds: Boolean = true) = node(
        rect = if (bounds) Rect(0, 590, 360, 640) else Rect(),
        kids = listOf("Home", "Search and explore", "Reels", "Profile").mapIndexed { i, label ->
            node(desc = label, rect = Rect(i * 90, 590, i * 90 + 90, 640)) {
                isClickable = label != "Home" || homeClickable
                isSelected = label == selected
            }
        },
    )

    private fun screen(vararg parts: AccessibilityNodeInfo) = node(rect = Rect(0, 0, 360, 640), kids = parts.toList())

    private fun reelsViewer() = node(id = "clips_viewer_view_pager", rect = Rect(0, 0, 360, 590))

    /** Shows [root] as Instagram's active window and sends the service the event. */
    private fun send(
        root: AccessibilityNodeInfo,
        type: Int = AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED,
        source: AccessibilityNodeInfo? = null,
        from: Int = -1,
        pkg: String = IG,
    ) {
        shadowOf(service).setRootInActiveWindow(root)
        val event = AccessibilityEvent.obtain(type)
        event.packageName = pkg
        event.className = if (pkg == IG) "android.widget.FrameLayout" else "$pkg.MainActivity"
        event.fromIndex = from
        if (source != null) Shadow.extract<ShadowAccessibilityRecord>(event).setSourceNode(source)
        service.onAccessibilityEvent(event)
    }

    private fun backs() = shadowOf(service).globalActionsPerformed.count { it == AccessibilityService.GLOBAL_ACTION_BACK }

    private fun windows(): List<View> =
        Shadow.extract<ShadowWindowManagerImpl>(service.getSystemService(Context.WINDOW_SERVICE)).views

    /** The covers up now: label to screen rect. */
    private fun covers(): List<Pair<String?, Rect>> = windows().filterIsInstance<TextView>().map { view ->
        val p = view.layoutParams as WindowManager.LayoutParams
        view.text?.toString() to Rect(p.x, p.y, p.x + p.width, p.y + p.height)
    }

    private fun coverRects() = covers().map { it.second }.toSet()

    /** Start and end points of the last dispatched swipe. */
    private fun lastSwipe(): Pair<ShadowPath.Point, ShadowPath.Point> {
        val path = shadowOf(service).gesturesDispatched.last().description().getStroke(0).path
        val points = Shadow.extract<ShadowPath>(path).points
        return points.first() to points.last()
    }

    @Test
    fun reelsViewerGoesBackCountsAndTheThirdBlockShowsTheOverlay() {
        send(screen(reelsViewer()))
        assertEquals(1, backs())
        assertEquals(1, state.todayCount())
        // Within the cooldown a new event does not act again; the scheduled recheck does.
        send(screen(reelsViewer()), AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED)
        idle(300)
        assertEquals(1, backs())
        idle(3_000)
        assertEquals(3, backs())
        assertEquals(3, state.todayCount())
        val overlay = windows().single { it.findViewById<TextView>(R.id.tv_overlay_title) != null }
        assertEquals(app.getString(R.string.overlay_reels), overlay.findViewById<TextView>(R.id.tv_overlay_title).text)
        idle(2_600)
        send(screen(), AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED)
        assertTrue(windows().none { it.findViewById<TextView>(R.id.tv_overlay_title) != null })
    }

    @Test
    fun selectedReelsTabClicksHomeOrElseGoesBack() {
        val bar = tabBar(selected = "Reels")
        send(screen(bar))
        assertEquals(listOf(AccessibilityNodeInfo.ACTION_CLICK), shadowOf(bar.getChild(0)).performedActions)
        assertEquals(0, backs())
        // Instagram goes Home; once the cooldown is over a Reels tab whose Home can't be clicked
        // is left with Back.
        shadowOf(service).setRootInActiveWindow(screen(tabBar(selected = "Home")))
        idle(2_000)
        send(screen(tabBar(selected = "Reels", homeClickable = false)))
        assertEquals(1, backs())
    }

    @Test
    fun exploreGridIsCoveredBetweenSearchBarAndTabBarUntilTheSearchBarIsUsed() {
        val search = node(id = "action_bar_search_edit_text", rect = Rect(0, 20, 360, 60)) { isEditable = true }
        val grid = node(id = "explore_grid", rect = Rect(0, 40, 360, 640))
        send(screen(search, grid, tabBar(selected = "Search and explore")))
        assertEquals(listOf(app.getString(R.string.explore_cover) to Rect(0, 60, 360, 590)), covers())
        assertEquals(0, backs())

        search.isFocused = true
        send(screen(search, grid, tabBar(selected = "Search and explore")), AccessibilityEvent.TYPE_VIEW_FOCUSED, search)
        assertTrue(covers().isEmpty())
    }

    @Test
    fun selectedExploreTabWithNoGridToCoverGoesHome() {
        val bar = tabBar(selected = "Search and explore", bounds = false)
        send(screen(bar))
        assertEquals(listOf(AccessibilityNodeInfo.ACTION_CLICK), shadowOf(bar.getChild(0)).performedActions)
        assertTrue(covers().isEmpty())
    }

    @Test
    fun reelsTabIconIsCoveredWhenAsked() {
        send(screen(tabBar(selected = "Home")))
        assertTrue(covers().isEmpty())
        state.hideReelsIcon = true
        idle(300)
        send(screen(tabBar(selected = "Home")))
        assertEquals(setOf(Rect(180, 590, 270, 640)), coverRects())
    }

    private fun row(top: Int, bottom: Int, label: String? = null) = node(
        rect = Rect(0, top, 360, bottom),
        kids = listOfNotNull(
            node(id = "row_feed_profile_header", rect = Rect(0, top, 360, top + 30)),
            label?.let { node(text = it, rect = Rect(0, top + 30, 360, top + 50)) },
        ),
    )

    private fun feed(vararg rows: AccessibilityNodeInfo) =
        screen(node(rect = Rect(0, 100, 360, 590), kids = rows.toList()) { isScrollable = true }, tabBar(selected = "Home"))

    @Test
    fun homeFeedAdAndSuggestedRowsAreCoveredAndTheOthersNot() {
        send(feed(row(100, 250), row(250, 370, "Sponsored"), row(370, 470), row(470, 590, "Suggested for you")))
        idle(200)
        assertEquals(setOf(Rect(0, 250, 360, 370), Rect(0, 470, 360, 590)), coverRects())
        assertTrue(shadowOf(service).gesturesDispatched.isEmpty())
    }

    @Test
    fun feedAdAtTheTopIsSwipedPastByItsHeight() {
        send(feed(row(100, 200, "Sponsored"), row(200, 400), row(400, 590)))
        idle(200)
        val (start, end) = lastSwipe()
        assertEquals(100f + ViewConfiguration.get(service).scaledTouchSlop, start.y - end.y, 0.5f)
        assertTrue(covers().isEmpty())
    }

    @Test
    fun everythingAfterAllCaughtUpIsCovered() {
        send(feed(row(100, 250), row(250, 450, "You're all caught up"), row(450, 590)))
        idle(200)
        assertEquals(setOf(Rect(0, 450, 360, 590)), coverRects())
    }

    @Test
    fun storyAdIsCoveredInBlackAndSwipedRightToLeft() {
        val pill = node(id = "reel_item_sponsored_label_footer_pill", rect = Rect(20, 560, 200, 600))
        send(screen(node(id = "reel_viewer_root", rect = Rect(0, 0, 360, 640), kids = listOf(pill))))
        val cover = windows().filterIsInstance<TextView>().single()
        assertEquals(Color.BLACK, (cover.background as ColorDrawable).color)
        val (start, end) = lastSwipe()
        assertEquals(306f, start.x, 0.5f)
        assertEquals(54f, end.x, 0.5f)
    }

    @Test
    fun reelFromADmPlaysUntilTheUserSwipesToAnother() {
        state.allowDmReels = true
        send(screen(node(id = "direct_thread_fragment_container", rect = Rect(0, 0, 360, 640))))
        val pager = reelsViewer()
        send(screen(pager))
        assertEquals(0, backs())
        send(screen(pager), AccessibilityEvent.TYPE_VIEW_SCROLLED, pager, from = 0)
        assertEquals(0, backs())
        send(screen(pager), AccessibilityEvent.TYPE_VIEW_SCROLLED, pager, from = 1)
        assertEquals(1, backs())
    }

    @Test
    fun leavingInstagramOrATypingBoxTakesCoversDownAndAPauseBlocksNothing() {
        val grid = node(id = "explore_grid", rect = Rect(0, 60, 360, 590))
        send(screen(grid, tabBar(selected = "Search and explore")))
        assertEquals(1, covers().size)
        send(screen(), pkg = "com.android.chrome")
        assertTrue(covers().isEmpty())

        idle(500)
        val typing = node(rect = Rect(0, 500, 360, 560)) { isEditable = true }
        send(screen(grid, typing, tabBar(selected = "Search and explore")))
        assertTrue(covers().isEmpty())

        state.pauseUntil = System.currentTimeMillis() + 60_000
        send(screen(reelsViewer()))
        assertEquals(0, backs())
    }

    @Test
    fun debugModeLogsTheScreenIds() {
        state.debugMode = true
        ShadowLog.clear()
        send(screen(node(id = "feed_tab"), node(id = "row_feed_profile_header")))
        val logged = ShadowLog.getLogsForTag("ReelsBlocker").map { it.msg }
        assertTrue(logged.any { it.startsWith("Screen IDs (2): feed_tab,row_feed_profile_header") })
    }

    @Test
    fun importedRulesDriveTheService() {
        File(app.filesDir, "detection_rules.json").writeText("""{"reels": {"viewIds": ["my_reels"]}}""")
        service.reloadRules()
        send(screen(node(id = "my_reels", rect = Rect(0, 0, 360, 590))))
        assertEquals(1, backs())
    }
}
