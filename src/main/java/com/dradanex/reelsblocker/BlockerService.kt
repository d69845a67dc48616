/*
 * Runs an accessibility service that reads the active Instagram window and acts on it: it leaves
 * Reels and the Explore grid through the Home tab or Back, covers screen areas, and swipes past
 * unwanted feed rows and story ads. Every Instagram event goes through onAccessibilityEvent, which
 * throttles and calls runDetection. runDetection does one breadth-first scan of the node tree into
 * a Scan, then hands story ads to handleStoryAd, covers to updateCovers and updateFeed, and
 * leaving to block. Fields kept between events link these steps: DM timestamps decide whether a
 * reel may stay, cached row flags and bad positions carry feed runs across scrolls, and skip
 * timestamps tell the service's own swipes from the user's. All delayed work runs as named
 * Runnables on one main-thread Handler, and a watchdog polls while a cover is up so covers come
 * down once Instagram is left.
 */
package com.dradanex.reelsblocker

import android.accessibilityservice.AccessibilityService
import android.accessibilityservice.GestureDescription
import android.content.Context
import android.graphics.Color
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.Rect
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.view.WindowManager
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import android.widget.TextView
import kotlin.math.abs

/**
 * Watches Instagram's UI. Reels and the Explore grid are blocked (Home tab or
 * Back), the Reels tab icon and the Explore grid can be covered, unwanted
 * feed rows are covered or skipped, and story ads are skipped.
 *
 * Reels opened from a DM ("Allow reels sent in DMs") are allowed until the
 * user swipes to another reel.
 */
class BlockerService : AccessibilityService() {

    /**
     * Tuning constants shared by all parts of the service, plus the static handle to the running
     * service.
     */
    companion object {
        private const val TAG = "ReelsBlocker"
        /**
         * Used both to filter events and as the prefix of full view ids, built as "$IG:id/<name>"
         * wherever ids are looked up.
         */
        private const val IG = "com.instagram.android"
        /**
         * confirmLeft treats a System UI window like a missing root: it neither resets DM state
         * nor starts a new scan.
         */
        private const val SYSTEM_UI = "com.android.systemui"

        /** Nodes visited per tree walk. */
        private const val MAX_NODES = 350

        /** How long to wait between retries when an action fails. */
        private const val RETRY_MS = 150L

        /**
         * block counts failed actions and stops scheduling retries after this many, until a window
         * change at onAccessibilityEvent or a successful action sets the count back to zero.
         */
        private const val MAX_RETRIES = 5

        /** Watchdog poll while any cover is up. */
        private const val WATCHDOG_MS = 500L

        /** Consecutive polls without an active window before Instagram counts as left. */
        private const val WATCHDOG_MAX_MISSES = 3

        /** Poll while a blocking node is up. */
        private const val BLOCKER_WATCH_MS = 150L

        /** Minimum gap between event-driven story checks. */
        private const val STORY_CHECK_MS = 60L

        /** Longest time the story-ad cover stays up without a new detection. */
        private const val STORY_COVER_MAX_MS = 1_500L

        /** Throttle for skip swipes while a story ad is on screen. */
        private const val STORY_SKIP_COOLDOWN_MS = 500L

        /** Margin (px) between a feed skip swipe and the list edges. */
        private const val SWIPE_EDGE_PX = 40

        /** Duration of the story skip swipe. */
        private const val STORY_SWIPE_MS = 120L

        /**
         * trailingCheck is posted again on every Instagram event, so it fires this long after the
         * last event of a burst and catches changes the throttle dropped.
         */
        private const val TRAILING_CHECK_MS = 150L

        /** Throttle for event-driven detection. */
        private const val DETECT_THROTTLE_MS = 250L

        /**
         * block waits out the rest of this gap plus 50 ms; for example, 1,000 ms after the last
         * action it schedules a recheck 550 ms later.
         */
        private const val ACTION_COOLDOWN_MS = 1_500L

        /**
         * After a search-bar tap, the Explore cover stays off this long even when no focused or
         * filled search field is seen.
         */
        private const val SEARCH_GRACE_MS = 2_000L

        /** After an event, a blocking sheet triggers follow-up checks for this long. */
        private const val BLOCKED_FOLLOW_WINDOW_MS = 1_500L

        /**
         * Delay of blockedRecheck, which is posted only while the follow window set by the last
         * event is still open.
         */
        private const val BLOCKED_FOLLOW_UP_MS = 200L

        /** Delay before re-checking whether Instagram was really left. */
        private const val CONFIRM_LEFT_MS = 400L

        /** Feed-scroll settle delay. */
        private const val FEED_SETTLE_MS = 250L

        /**
         * Cached row flags older than this are searched again even when the feed has not scrolled.
         */
        private const val FEED_RESCAN_MS = 2_000L

        /** How long the Explore cover is kept after tapping the Explore tab. */
        private const val EXPLORE_TAP_HOLD_MS = 700L

        /** Top of the fallback Explore grid cover, as a share of the screen height. */
        private const val FALLBACK_GRID_TOP_FRACTION = 0.16f

        /**
         * Delay of the single deep recheck run when an Explore grid seen before is missing from a
         * deep scan.
         */
        private const val GRID_MISS_RECHECK_MS = 300L

        /** How long the blocked overlay stays up. */
        private const val OVERLAY_MS = 2_500L

        /** After this many blocks within the window, the overlay is shown too. */
        private const val RAPID_THRESHOLD = 3
        /**
         * With a threshold of 3, a third Reels block within 10 s of the first one also shows the
         * overlay.
         */
        private const val RAPID_WINDOW_MS = 10_000L

        // --- Reels via DMs ---

        /** After leaving a DM screen, the DM context survives this long. */
        private const val DM_CONTEXT_GRACE_MS = 1_200L

        /** While still in a DM, a DM screen seen this recently allows a reel. */
        private const val DM_RECENT_MS = 60_000L

        /** Scrolls this soon after a DM reel was allowed are not treated as swipes. */
        private const val SWIPE_GRACE_MS = 800L

        // --- Feed skip ---

        /** Scrolls this soon after a skip swipe ended still belong to it. */
        private const val USER_SCROLL_GAP_MS = 300L

        /**
         * Added to skipUntil after a skip swipe; updateFeed does nothing until the list has had
         * this long to settle.
         */
        private const val SKIP_SETTLE_MS = 200L

        /** Pause at the end of a skip swipe before lifting. */
        private const val SKIP_HOLD_MS = 120L

        /**
         * Skip swipes last max(150, move / 6) ms; for example, a 1,200 px move takes 200 ms and a
         * 600 px move the minimum 150 ms.
         */
        private const val SKIP_MIN_MOVE_MS = 150L

        /**
         * Speed used to turn a skip distance into a swipe duration in swipeFeed.
         */
        private const val SKIP_MOVE_PX_PER_MS = 6f

        /** Skips shorter than this are not swiped. */
        private const val MIN_SKIP_PX = 24

        /**
         * A Caught Up group sends the feed back only if it is at least 30% of the clip height or
         * starts in the upper half of the clip.
         */
        private const val SKIP_MIN_SHARE = 0.3f
        /**
         * A group this share of the clip height counts as reached in either direction; after too
         * many skips in a row, such groups get no cover.
         */
        private const val SKIP_FILL_SHARE = 0.6f
        /**
         * Going forward, a group is reached once its top is in the upper quarter of the clip;
         * going back, once its bottom is in the lower quarter.
         */
        private const val SKIP_EDGE_SHARE = 0.25f
        /**
         * A backward skip swipe starts this share of the clip height below its top, but never less
         * than SWIPE_EDGE_PX.
         */
        private const val SWIPE_UP_START_SHARE = 0.2f
        /**
         * When the clip top sits this share of the clip height below the list top, no skip is
         * tried and only covers are shown.
         */
        private const val STORIES_SHOWING_SHARE = 0.15f

        /** Safety valve: stop auto-chaining after this many skips in a row. */
        private const val MAX_SKIPS_WITHOUT_USER = 8

        /**
         * Sponsored labels shorter than this are matched only exactly in the subtitle views of
         * feed rows, and are never used for story ads.
         */
        private const val MIN_SEARCH_LABEL = 4

        /**
         * Only the first 30 children of the feed list become rows.
         */
        private const val MAX_FEED_ROWS = 30
        /**
         * At most this many feed covers, keyed "feed0" to "feed3", are shown at once.
         */
        private const val MAX_FEED_COVERS = 4

        // Feed row flags
        private const val ROW_HEADER = 1

        /**
         * Bit flags for a feed row; one row can carry several of them at once.
         */
        private const val ROW_AD = 2
        /**
         * Set from suggested-post labels; ROW_FOLLOW rows are turned into this mark in updateFeed.
         */
        private const val ROW_SUGGESTED = 4
        /**
         * Caught Up marks the end of the feed; rows below it are marked unwanted in updateFeed.
         */
        private const val ROW_CAUGHT_UP = 8
        /**
         * Flags that begin a new run in updateFeed; an ad flag sets the fill of its run but never
         * begins one.
         */
        private const val ROW_STARTS = ROW_HEADER or ROW_SUGGESTED or ROW_CAUGHT_UP
        /**
         * A follow button or follow label marks its run as suggested, but only if no ad has
         * already set the fill.
         */
        private const val ROW_FOLLOW = 16

        /**
         * Whole-word and case-insensitive: "Search" and "search bar" match, "research" does not.
         */
        private val SEARCH_WORD = Regex("\\bsearch\\b", RegexOption.IGNORE_CASE)

        /**
         * Set in onServiceConnected and cleared in onDestroy, so getInstance returns null while no
         * service is connected.
         */
        private var instance: BlockerService? = null

        fun getInstance(): BlockerService? = instance
    }

    /**
     * Posts to the main looper, the thread that also delivers accessibility events, so the fields
     * below are only ever touched from one thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Set in onServiceConnected; onAccessibilityEvent and runDetection return early until it is
     * initialized.
     */
    private lateinit var state: BlockerState
    private lateinit var rules: DetectionRules

    /**
     * Replaced on every connect; the old instance's covers are hidden first.
     */
    private lateinit var covers: CoverManager

    /**
     * Uptime of the last successful block; the cooldown in block is measured from here.
     */
    private var lastActionAt = 0L
    /**
     * Reset by a window change or a successful block; retries stop once it passes MAX_RETRIES.
     */
    private var failedAttempts = 0
    /**
     * Stamped at the start of every runDetection; event-driven runs within DETECT_THROTTLE_MS of
     * it are dropped.
     */
    private var lastDetectAt = 0L
    /**
     * Limits debugLog to one dump per second.
     */
    private var lastDebugLogAt = 0L

    /** Pending full-depth scan after a window change. */
    private var pendingDeep = false

    /**
     * Non-null while the overlay is attached; showOverlay returns early then, so only one overlay
     * exists at a time.
     */
    private var overlayView: View? = null

    /** Recent block timestamps for the rapid-block overlay rule. */
    private val recentBlocks = ArrayDeque<Long>()

    /**
     * Copied from each scan; onPossibleSearchTap does nothing unless Explore was on screen at the
     * last scan.
     */
    private var exploreOnScreen = false

    /**
     * The Reels tab cell found last time, reused while the tab label's bounds equal
     * cachedReelsLabel, which avoids walking up to the tab bar again.
     */
    private var cachedReelsCell: Rect? = null
    /**
     * Bounds of the Reels tab label at the time cachedReelsCell was stored.
     */
    private val cachedReelsLabel = Rect()
    /**
     * Tab-bar top stored with the Reels cell; -1 until the cell has been found once.
     */
    private var cachedTabBarTop = -1

    // --- DM reel exception ---

    private var lastScanInbox = false
    /**
     * True while DM views were seen; cleared after DM_CONTEXT_GRACE_MS without them, or when a
     * reel is blocked.
     */
    private var dmContext = false
    /**
     * Uptime of the first scan without DM views after dmContext was set; 0 while a DM screen is
     * still visible.
     */
    private var leftDmAt = 0L
    /**
     * Uptime of the last scan that saw a DM view; not cleared by resetDmState.
     */
    private var lastDmSeenAt = 0L
    /**
     * True while a reel opened from a DM is allowed; scroll events then go to onViewerScrolled
     * instead of the feed.
     */
    private var allowedViewer = false
    /**
     * Start of the SWIPE_GRACE_MS window in which scrolls in the allowed reel are not counted as
     * swipes.
     */
    private var allowedAt = 0L
    /**
     * Set after a swipe past the DM reel; the DM exception is then skipped until a scan finds no
     * reels view.
     */
    private var swipeLock = false
    /**
     * First pager index seen in the allowed reel; -1 until a scroll event reports one.
     */
    private var swipeBaseline = -1
    /**
     * Sum of vertical scroll deltas in the allowed reel, used when no index is reported.
     */
    private var scrollAccum = 0
    /**
     * Limits DM-reel scroll logs to one per 300 ms.
     */
    private var lastScrollLogAt = 0L

    // --- Explore cover and search bar ---

    private var lastExploreRect: Rect? = null
    /**
     * Set once an Explore grid rect is seen and cleared only by reloadRules; from then on a
     * missing grid holds the cover as it is.
     */
    private var exploreGridKnown = false
    /**
     * Makes sure a missing grid triggers only one deep recheck until the grid is found again.
     */
    private var gridMissRechecked = false
    /**
     * Uptime until which a search-bar tap keeps the Explore cover off.
     */
    private var searchGraceUntil = 0L
    /**
     * Search-bar bottom from the last scan that saw Explore, used when the current scan found
     * none.
     */
    private var lastSearchBarBottom = -1
    /**
     * Until this uptime the Explore cover put up by a tap is not taken down by scans.
     */
    private var exploreTapUntil = 0L

    // --- Blocking sheets ---

    private var blockedFollowUntil = 0L
    /**
     * The node behind the last blocked-cover decision; blockerWatch polls it and rescans once it
     * is gone.
     */
    private var blockerNode: AccessibilityNodeInfo? = null

    // --- Cover watchdog ---

    private var watchdogRunning = false
    /**
     * Count of watchdog polls in a row with no readable active window.
     */
    private var watchdogMisses = 0
    /**
     * Mirrors whether serviceInfo currently listens to every package, so watchAllApps only writes
     * it on a change.
     */
    private var watchingAllApps = false

    // --- Stories ---

    private var lastStoryViewer: AccessibilityNodeInfo? = null
    /**
     * Lets checkStoryNow run at most once per STORY_CHECK_MS.
     */
    private var lastStoryCheckAt = 0L
    /**
     * Uptime of the last story skip swipe; the skip cooldown and the cover-hide delay are measured
     * from here.
     */
    private var lastStorySkipAt = 0L

    // --- Clean feed ---

    private var feedList: AccessibilityNodeInfo? = null
    /**
     * Top of the visible feed area, below header views; -1 when none was found.
     */
    private var feedClipTop = -1
    /**
     * Bottom of the visible feed area, taken from the tab-bar top.
     */
    private var feedClipBottom = -1

    /** position → flags of a row known bad (ad/suggested). */
    private var badPositions = HashMap<Int, Int>()
    /**
     * Flags per row node from the last full marker search; used as a cache by updateFeed and keyed
     * by node equality.
     */
    private var rowFlags = HashMap<AccessibilityNodeInfo, Int>()
    /**
     * Mode bitmask (2 = suggested, 1 = ads) the cached flags were built for; -1 forces a new
     * search.
     */
    private var rowFlagsMode = -1
    /**
     * Feed position of the Caught Up row, or -1; cleared when a scroll reaches position 0.
     */
    private var caughtUpPos = -1
    /**
     * Last direction the user scrolled the feed: 1 toward newer rows, -1 back; skipPast picks
     * groups by it.
     */
    private var feedDirection = 1
    /**
     * Last fromIndex of a feed scroll; used to number rows that carry no item positions.
     */
    private var lastFeedFrom = -1
    /**
     * Uptime of the last full marker search; the row-flag cache is valid only after it.
     */
    private var lastFeedFreshAt = 0L
    private var lastFeedLogAt = 0L
    private var lastFeedScanAt = 0L
    /**
     * Uptime of the last feed scroll; updateCovers waits FEED_SETTLE_MS after it before marking
     * rows.
     */
    private var lastFeedScrollAt = 0L
    /**
     * Direction of the last skip swipe, 1 forward or -1 back; a scroll the other way during a skip
     * counts as the user's.
     */
    private var skipDirection = 0
    /**
     * Uptime until which the last skip swipe and its settling last; updateFeed leaves the feed
     * alone until then.
     */
    private var skipUntil = 0L
    /**
     * Skips in a row with no user scroll between them; reset by a scroll from the user.
     */
    private var skipsWithoutUser = 0

    /**
     * Light rescan once the feed has stopped scrolling for FEED_SETTLE_MS.
     */
    private val feedSettled = Runnable {
        runDetection(false)
    }

    /**
     * Light rescan while a blocking sheet stays up inside the follow window.
     */
    private val blockedRecheck = Runnable { runDetection(false) }

    /**
     * Reads pendingDeep when it runs, so the scan is deep if a window change has not been scanned
     * deeply yet.
     */
    private val trailingCheck = Runnable { runDetection(pendingDeep) }

    /**
     * Always a deep scan; scheduleRecheck keeps at most one of these pending.
     */
    private val recheck = Runnable { runDetection(true) }

    /**
     * Rescans after the search grace ends so the Explore cover can come back.
     */
    private val searchGraceEnd = Runnable { runDetection(false) }

    /**
     * Caps how long the story-ad cover stays up without a new detection.
     */
    private val hideStoryCover = Runnable { covers.hide("storyAd") }

    /**
     * Leaves lastDmSeenAt and swipeBaseline alone; those are set again before they are next read.
     */
    private fun resetDmState() {
        dmContext = false
        leftDmAt = 0L
        allowedViewer = false
        swipeLock = false
    }

    /**
     * Polls every WATCHDOG_MS while any cover is up and takes covers down once another app is in
     * front; stops itself when no cover is left.
     */
    private val watchdog = object : Runnable {
        override fun run() {
            if (!covers.isShowing()) {
                watchdogRunning = false
                watchAllApps(false)
                return
            }

            // From API 33 the root is asked for with no prefetch flags, since only its package
            // name is read.
            val root = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) getRootInActiveWindow(0) else rootInActiveWindow
            val currentPackage = root?.packageName?.toString()
            // Only a missing root counts as a miss; any Instagram root resets the count.
            watchdogMisses = if (currentPackage == null) watchdogMisses + 1 else 0

            // Reads as (another package is active) or (three polls in a row, about 1.5 s, with no
            // window).
            if (currentPackage != null && currentPackage != IG || watchdogMisses >= WATCHDOG_MAX_MISSES) {
                watchdogMisses = 0
                leftInstagram()
                watchdogRunning = false
                watchAllApps(false)
                return
            }

            handler.postDelayed(this, WATCHDOG_MS)
        }
    }

    /**
     * Polls the blocking node every BLOCKER_WATCH_MS and rescans as soon as it is gone or hidden,
     * so covers come back without waiting for an event.
     */
    private val blockerWatch = object : Runnable {
        override fun run() {
            val node = blockerNode ?: return

            // refresh() returns false once the node no longer exists in the window.
            if (!node.refresh() || !node.isVisibleToUser) {
                blockerNode = null
                runDetection(false)
                return
            }

            handler.postDelayed(this, BLOCKER_WATCH_MS)
        }
    }

    /**
     * Can run again after a reconnect: the previous CoverManager's covers are hidden before a new
     * one replaces it.
     */
    override fun onServiceConnected() {
        state = BlockerState(this)
        rules = DetectionRules.load(this)
        if (::covers.isInitialized) covers.hideAll()
        covers = CoverManager(this)
        instance = this
        Log.i(TAG, "Service connected. Reels ids=${rules.reelsViewIds} Explore ids=${rules.exploreViewIds}")
    }

    /** Reloads the detection rules and forgets cached feed results. */
    fun reloadRules() {
        // Everything below clears state built from the old rules, so the next scan works from
        // scratch.
        rules = DetectionRules.load(this)
        exploreGridKnown = false
        // Mode -1 can never equal a computed mode, so the next updateFeed does a full marker
        // search.
        rowFlags = HashMap(); rowFlagsMode = -1
        badPositions = HashMap(); caughtUpPos = -1
        Log.i(TAG, "Rules reloaded")
    }

    /**
     * Removes all pending Runnables, the watchdog included, before the covers and overlay are
     * taken down.
     */
    override fun onDestroy() {
        instance = null
        handler.removeCallbacksAndMessages(null)
        if (::covers.isInitialized) covers.hideAll()
        removeOverlay()
        super.onDestroy()
    }

    override fun onAccessibilityEvent(event: AccessibilityEvent) {
        // Events can arrive before onServiceConnected — ignore them until ready.
        if (!::state.isInitialized) return

        // With watchAllApps(false) only Instagram events arrive; while a cover is up, events from
        // other apps arrive too and are handled here.
        val pkg = event.packageName?.toString()
        // Events from other packages are used only to notice that Instagram was left.
        if (pkg != IG) {
            // Windows of this app other than its activities (the covers) don't count as leaving.
            val ownNonActivity = pkg == packageName &&
                event.className?.endsWith("Activity") != true
            // Only window-state changes count as leaving; keyboard windows, the current input
            // method and this app's own non-activity windows (the covers) are ignored.
            if (event.eventType == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED &&
                pkg != null && !ownNonActivity &&
                event.className?.contains("SoftInputWindow") != true &&
                !isInputMethod(pkg)
            ) {
                leftInstagram()
            }
            return
        }

        // Scroll events skip the detection below: they either track a swipe in an allowed DM reel
        // or feed the feed-skip logic.
        if (event.eventType == AccessibilityEvent.TYPE_VIEW_SCROLLED) {
            if (!state.isActive) return
            // While a DM reel is allowed, scrolls belong to the reel viewer rather than the feed.
            if (allowedViewer && state.blockReels) {
                onViewerScrolled(event)
                return
            }
            if (feedList != null) onFeedScrolled(event)
            return
        }

        // Turning the blocker off takes every cover down on the next non-scroll event.
        if (!state.isActive) {
            covers.hideAll()
            resetDmState()
            return
        }

        // Both clicks and focus changes can mean the search bar was used; only clicks go to onTap.
        if (event.eventType == AccessibilityEvent.TYPE_VIEW_CLICKED ||
            event.eventType == AccessibilityEvent.TYPE_VIEW_FOCUSED
        ) {
            onPossibleSearchTap(event)
            if (event.eventType == AccessibilityEvent.TYPE_VIEW_CLICKED) onTap(event)
        }

        // A window change forces the next scan to be deep and gives block a fresh set of retries.
        val windowChanged = event.eventType == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED
        if (windowChanged) {
            pendingDeep = true
            failedAttempts = 0
        }
        // Each event extends the window in which a blocking sheet keeps scheduling follow-up
        // checks.
        blockedFollowUntil = SystemClock.uptimeMillis() + BLOCKED_FOLLOW_WINDOW_MS
        // Story ads are checked on every event, throttled only by STORY_CHECK_MS, so a new ad page
        // is caught before the full scan.
        checkStoryNow()
        // Reposting keeps a single trailing check 150 ms after the latest event.
        handler.removeCallbacks(trailingCheck)
        handler.postDelayed(trailingCheck, TRAILING_CHECK_MS)
        // For example, an event 100 ms after the last detection is dropped here and left to
        // trailingCheck; window changes always scan.
        if (!windowChanged && SystemClock.uptimeMillis() - lastDetectAt < DETECT_THROTTLE_MS) return
        runDetection(pendingDeep)
    }

    /** True when [pkg] is the current keyboard. */
    private fun isInputMethod(pkg: String) = Settings.Secure
        .getString(contentResolver, Settings.Secure.DEFAULT_INPUT_METHOD)
        ?.startsWith("$pkg/") == true

    /** After leaving Instagram, re-checks the package once windows have settled. */
    private val confirmLeft = Runnable {
        // Rescans if Instagram is back in front, waits if no window or System UI is in front, and
        // drops DM state for any other app.
        when (val pkg = rootInActiveWindow?.packageName?.toString()) {
            IG -> runDetection(true)
            null, SYSTEM_UI -> Unit
            else -> resetDmState()
        }
    }

    /**
     * Cancels every pending scan and watcher tied to Instagram's screen, then checks again after
     * CONFIRM_LEFT_MS.
     */
    private fun leftInstagram() {
        if (covers.isShowing()) covers.hideAll()
        handler.removeCallbacks(feedSettled)
        handler.removeCallbacks(trailingCheck)
        handler.removeCallbacks(recheck)
        handler.removeCallbacks(searchGraceEnd)
        handler.removeCallbacks(confirmLeft)
        handler.removeCallbacks(blockerWatch)
        blockerNode = null
        handler.postDelayed(confirmLeft, CONFIRM_LEFT_MS)
    }

    /** Receives events from all apps only while a cover is up. */
    private fun watchAllApps(on: Boolean) {
        // A null packageNames list makes the service receive events from all packages; the info
        // object must be set back for the change to apply.
        if (on == watchingAllApps) return
        val info = serviceInfo ?: return
        info.packageNames = if (on) null else arrayOf(IG)
        serviceInfo = info
        watchingAllApps = on
    }

    /**
     * Replaces any pending recheck, so the last delay given wins.
     */
    private fun scheduleRecheck(delayMs: Long) {
        handler.removeCallbacks(recheck)
        handler.postDelayed(recheck, delayMs)
    }

    /**
     * Watching all apps starts with the first cover, so leaving Instagram is seen; the watchdog is
     * started only once.
     */
    private fun ensureWatchdog() {
        if (!covers.isShowing()) return
        watchAllApps(true)
        if (watchdogRunning) return
        watchdogRunning = true
        handler.postDelayed(watchdog, WATCHDOG_MS)
    }

    // ------------------------------------------------------------------
    // Detection
    // ------------------------------------------------------------------

    private fun runDetection(deepSearch: Boolean) {
        // Also posted by several Runnables, which may fire before the service has connected.
        if (!::state.isInitialized) return
        if (!state.isActive) {
            covers.hideAll()
            resetDmState()
            return
        }

        lastDetectAt = SystemClock.uptimeMillis()

        // With no root at all the covers stay as they are; only a readable non-Instagram root
        // hides them.
        val root = rootInActiveWindow ?: return
        if (root.packageName?.toString() != IG) {
            // A non-Instagram window (keyboard, dialog, other app) is active.
            covers.hideAll()
            return
        }
        // pendingDeep is cleared only once a deep scan really runs against an Instagram window.
        if (deepSearch) pendingDeep = false

        if (state.debugMode && deepSearch) debugLog(root)

        val reelsOn = state.blockReels
        val exploreOn = state.blockExplore
        val reelsIconOn = state.hideReelsIcon
        val feedOn = state.hideSuggestedPosts || state.hideFeedAds
        val storiesOn = state.skipStoryAds

        // With every feature off, nothing is scanned and the feed reference is dropped.
        if (!reelsOn && !exploreOn && !reelsIconOn && !feedOn && !storiesOn) {
            covers.hideAll()
            feedList = null
            return
        }

        val scan = scan(root, reelsOn, exploreOn, reelsIconOn, feedOn, storiesOn, deepSearch)
        exploreOnScreen = scan.exploreVisible
        lastScanInbox = scan.sawInbox
        // The viewer is kept for checkStoryNow only while story-ad skipping is on.
        lastStoryViewer = if (storiesOn) scan.storyViewer else null
        if (scan.storyViewer == null && covers.has("storyAd")) covers.hide("storyAd")
        val viewer = scan.storyViewer
        // A story ad wins over all other handling: other covers come down, the feed is cleared and
        // no reel or Explore block happens.
        if (storiesOn && viewer != null && handleStoryAd(viewer)) {
            covers.hide("explore")
            covers.hide("reelsTab")
            clearFeed()
            return
        }

        // Runs before any block so covers match the current screen even when an action follows.
        val coversShown = updateCovers(scan, exploreOn, reelsIconOn, feedOn, deepSearch)

        val now = SystemClock.uptimeMillis()
        // The search bar being in use, or its grace time, keeps Explore from being blocked.
        val heldBySearch = scan.searchActive || now < searchGraceUntil
        // The grid was seen before but is missing now: leave the decision to the cover logic.
        val stillFeed = exploreGridKnown && scan.exploreGridRect == null

        val reels = scan.reels
        // No reel is on screen: reset the reel exception and move the DM context forward.
        if (reels == null) {
            allowedViewer = false
            swipeLock = false
            // Seeing a DM view renews the context and marks the user as still in DMs.
            if (scan.sawDm) {
                dmContext = true
                leftDmAt = 0L
                lastDmSeenAt = now
            } else if (dmContext) {
                // For example, with the first non-DM scan at t = 10,000 ms, a scan at 10,500 keeps
                // the context and one at 11,300 ends it.
                if (leftDmAt == 0L) {
                    leftDmAt = now
                } else if (now - leftDmAt > DM_CONTEXT_GRACE_MS) {
                    dmContext = false
                    leftDmAt = 0L
                }
            }

            // Explore is left only when no cover was shown, so the cover is tried first and block
            // is the fallback.
            if (exploreOn && scan.exploreVisible && !heldBySearch && !stillFeed && !scan.coverBlocked &&
                !coversShown
            ) {
                // viaTab is true only when the selected Explore tab's bar was found, which lets
                // block click Home instead of pressing Back.
                block(Detection(Target.EXPLORE, scan.exploreTabBar != null, scan.exploreTabBar))
            }
            return
        }

        // Reels reached from the Reels tab are never allowed; the DM exception applies only to
        // other entries and only before a swipe lock.
        if (!reels.viaTab && state.allowDmReels && !swipeLock) {
            // While a DM reel is allowed, later scans leave it alone; onViewerScrolled ends the
            // exception.
            if (allowedViewer) return
            if (dmContext) {
                // Still in DMs: a DM seen within the last 60 s allows the reel. Just left them:
                // only within the 1.2 s grace since leaving.
                val fromDm = if (leftDmAt == 0L) {
                    now - lastDmSeenAt <= DM_RECENT_MS
                } else {
                    now - leftDmAt <= DM_CONTEXT_GRACE_MS
                }
                if (fromDm) {
                    allowedViewer = true
                    allowedAt = now
                    swipeBaseline = -1
                    scrollAccum = 0
                    Log.i(TAG, "Allowing reel opened from a DM")
                    return
                }
            }
        }

        // Any reel that reaches this point ends the DM context and is blocked.
        dmContext = false
        leftDmAt = 0L
        block(reels)
    }

    /**
     * Shows/hides the covers from one scan. Returns true when the Explore
     * cover is up.
     */
    private fun updateCovers(
        scan: Scan,
        exploreOn: Boolean,
        reelsIconOn: Boolean,
        feedOn: Boolean,
        deepSearch: Boolean,
    ): Boolean {
        // A blocking sheet or typing box is open — no covers. Follow up shortly while events keep coming.
        if (scan.coverBlocked) {
            // A blocking sheet or typing box means all covers come down, the feed included.
            covers.hide("explore")
            covers.hide("reelsTab")
            clearFeed()
            // Follow-ups are scheduled only while events are still arriving; blockerWatch handles
            // the quiet case.
            if (SystemClock.uptimeMillis() < blockedFollowUntil) {
                handler.removeCallbacks(blockedRecheck)
                handler.postDelayed(blockedRecheck, BLOCKED_FOLLOW_UP_MS)
            }
            // Only a blocking node found in this scan replaces the one being watched.
            scan.blockingNode?.let {
                blockerNode = it
                handler.removeCallbacks(blockerWatch)
                handler.postDelayed(blockerWatch, BLOCKER_WATCH_MS)
            }
            if (state.debugMode) Log.d(TAG, "Covers: off (blocked by ${scan.blockedBy})")
            return false
        }

        // --- Explore cover with search-bar handling ---
        val searching = scan.searchActive || SystemClock.uptimeMillis() < searchGraceUntil
        // Once seen, the grid is expected; its later absence is read as a light scan missing it
        // rather than Explore being gone.
        if (scan.exploreGridRect != null) exploreGridKnown = true
        if (scan.exploreVisible && scan.searchBarBottom > 0) lastSearchBarBottom = scan.searchBarBottom
        // Uses this scan's search-bar bottom, or the last one seen on Explore when none was found
        // now.
        val searchBottom = scan.searchBarBottom.takeIf { it > 0 } ?: lastSearchBarBottom
        // True when a light scan missed a known grid, which keeps the current Explore cover
        // unchanged.
        var gridFreeze = false
        val coverRect: Rect? =
            if (exploreOn && scan.exploreVisible && !searching) when {
                // Grid missing: light scans keep the current cover, a deep scan rechecks once.
                exploreGridKnown && scan.exploreGridRect == null -> {
                    // Light scans freeze the cover; a deep scan drops it but schedules one
                    // recheck.
                    gridFreeze = !deepSearch
                    if (deepSearch && !gridMissRechecked) {
                        gridMissRechecked = true
                        scheduleRecheck(GRID_MISS_RECHECK_MS)
                    }
                    null
                }
                else -> {
                    // A grid (or fallback) is available, so the next missing grid may trigger a
                    // recheck again.
                    gridMissRechecked = false
                    // Clipped below the search bar and above the tab bar.
                    (
                        scan.exploreGridRect?.let { Rect(it) }
                            ?: fallbackGridRect(scan, searchBottom)
                        )?.also { r ->
                        if (searchBottom > 0) r.top = maxOf(r.top, searchBottom)
                        // For example, a grid from 300 to 2,300 with the search bar ending at 420
                        // and the tab bar at 2,200 gives a cover from 420 to 2,200.
                        if (scan.tabBarTop > 0) r.bottom = minOf(r.bottom, scan.tabBarTop)
                    }?.takeIf { !it.isEmpty }
                }
            } else null

        // The cover rect is stored so a later Explore-tab tap can put it back at once.
        if (coverRect != null) {
            lastExploreRect = Rect(coverRect)
            covers.show("explore", coverRect, getString(R.string.explore_cover))
        } else if (!gridFreeze && SystemClock.uptimeMillis() >= exploreTapUntil) {
            covers.hide("explore")
        }

        // The Reels-tab cover follows this scan only; a missed tab takes it down.
        val iconRect = if (reelsIconOn) scan.reelsTabRect else null
        if (iconRect != null) covers.show("reelsTab", iconRect) else covers.hide("reelsTab")

        // --- Clean feed ---
        val feed = scan.feedList
        // Feed handling needs the feature on, the Home feed detected and a vertical list found.
        if (feedOn && scan.onHome && feed != null) {
            feedList = feed
            feedClipTop = scan.feedTop
            feedClipBottom = scan.tabBarTop
            // Rows are only marked once the list has been still for FEED_SETTLE_MS; before that
            // updateFeed just hides the row covers.
            updateFeed(feed, SystemClock.uptimeMillis() - lastFeedScrollAt >= FEED_SETTLE_MS)
        } else {
            clearFeed()
        }

        if (state.debugMode) {
            val grid = scan.exploreGridRect
            val feedShown = feedList != null
            Log.d(
                TAG,
                "Covers: explore=$coverRect (grid=$grid, search=$searching, kept=$gridFreeze) reelsTab=$iconRect feed=$feedShown"
            )
        }

        // Starts the watchdog if any cover ended up showing after this update.
        ensureWatchdog()

        // Also true for a cover left up by gridFreeze or an Explore-tab tap.
        return covers.has("explore")
    }

    /**
     * Forgets the feed and all row state built for it, and takes down every feed cover.
     */
    private fun clearFeed() {
        feedList = null
        lastFeedFrom = -1
        badPositions = HashMap()
        caughtUpPos = -1
        rowFlags = HashMap()
        handler.removeCallbacks(feedSettled)
        covers.hideWithPrefix("feed")
    }

    /**
     * The Explore grid rect measured geometrically: the tab bar's width,
     * from below the search bar down to the tab-bar top.
     */
    private fun fallbackGridRect(scan: Scan, searchBottom: Int): Rect? {
        // Needs the selected Explore tab's bar and a known tab-bar top.
        val tab = scan.exploreTabBar ?: return null
        if (scan.tabBarTop <= 0) return null
        val tabRect = Rect()
        tab.getBoundsInScreen(tabRect)
        // Without a search bar the top defaults to 16% of the screen; on a 2,400 px screen that is
        // 384.
        val top = searchBottom.takeIf { it > 0 }
            ?: (resources.displayMetrics.heightPixels * FALLBACK_GRID_TOP_FRACTION).toInt()
        // Null when the top would not lie above the tab bar.
        return if (top < scan.tabBarTop) Rect(tabRect.left, top, tabRect.right, scan.tabBarTop) else null
    }

    /** Scroll inside an allowed DM reel: a swipe to another reel blocks it. */
    private fun onViewerScrolled(event: AccessibilityEvent) {
        // Decides whether a scroll inside the allowed reel moved to another reel; if so, the reel
        // is blocked and the swipe lock set.
        val now = SystemClock.uptimeMillis()
        val inGrace = now - allowedAt < SWIPE_GRACE_MS
        val source = event.source ?: return
        // Scrolls from other views in the reel screen never count.
        val pager = isReelsPager(source)
        val from = event.fromIndex
        val to = event.toIndex
        val swiped = when {
            !pager -> false
            // With item indices, the first index seen is the baseline and any different index is a
            // swipe.
            from >= 0 -> {
                if (swipeBaseline < 0) {
                    swipeBaseline = from
                    false
                } else {
                    from != swipeBaseline
                }
            }
            // Without indices but with scroll deltas, scrolls add up after the grace; a quarter
            // screen, 600 px on a 2,400 px screen, counts as a swipe.
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.P -> {
                if (inGrace) {
                    scrollAccum = 0
                    false
                } else {
                    scrollAccum += event.scrollDeltaY
                    abs(scrollAccum) >= resources.displayMetrics.heightPixels / 4
                }
            }
            else -> !inGrace
        }

        if (state.debugMode && now - lastScrollLogAt > 300L) {
            lastScrollLogAt = now
            Log.d(
                TAG,
                "DM-reel scroll: src=${source.viewIdResourceName} parent=${source.parent?.viewIdResourceName} " +
                    "pager=$pager from=$from to=$to accum=$scrollAccum swiped=$swiped"
            )
        }
        if (!swiped) return

        // Ends the exception and locks it, so the reel swiped to is blocked as well.
        allowedViewer = false
        dmContext = false
        leftDmAt = 0L
        swipeLock = true
        Log.i(TAG, "Swiped past the DM reel")
        // viaTab is false, so block leaves through Back.
        block(Detection(Target.REELS, false))
    }

    /**
     * A pager counts when the source, its parent or its grandparent has one of the Reels ids.
     */
    private fun isReelsPager(source: AccessibilityNodeInfo): Boolean {
        if (rules.reelsIdSet.contains(source.viewIdResourceName)) return true
        val parent = source.parent ?: return false
        if (rules.reelsIdSet.contains(parent.viewIdResourceName)) return true
        return parent.parent?.viewIdResourceName in rules.reelsIdSet
    }

    /**
     * One breadth-first walk of at most MAX_NODES nodes gathers everything a detection needs; a
     * deep scan adds id lookups over the whole tree for things the walk may have missed.
     */
    private fun scan(
        root: AccessibilityNodeInfo,
        wantReels: Boolean,
        wantExplore: Boolean,
        hideIcon: Boolean,
        wantFeed: Boolean,
        wantStoryAds: Boolean,
        deepSearch: Boolean,
    ): Scan {
        // DM views are tracked only when Reels blocking and the DM exception are both on.
        val checkDm = wantReels && state.allowDmReels
        val wantCoverInfo = hideIcon || wantExplore || wantFeed
        val screenHeight = resources.displayMetrics.heightPixels
        // The upper 35% of the screen holds the search bar; for a 2,400 px screen this zone ends
        // at y = 840.
        val searchZone = screenHeight * 35 / 100
        val tmp = Rect()
        val queue = ArrayDeque<AccessibilityNodeInfo>()
        queue.add(root)

        var visited = 0
        var reelsFound = false
        var exploreRect: Rect? = null
        var exploreById = false
        var tabGridRect: Rect? = null
        var exploreTabBar: AccessibilityNodeInfo? = null
        var searchBarBottom = -1
        var searchActive = false
        var tabBarTop = -1
        var reelsTabRect: Rect? = null
        var reelsIconFound = false
        var sawDm = false
        var sawInbox = false
        var coverBlocked = false
        var blockedBy: String? = null
        var blockingNode: AccessibilityNodeInfo? = null
        var onHomeTab = false
        var onFeedPage = false
        var feedTop = -1
        var feedCandidate: AccessibilityNodeInfo? = null
        // Starts at 1 so a list with zero area never becomes the feed.
        var bestFeedArea = 1L
        var storyViewer: AccessibilityNodeInfo? = null
        // Compared with >, so a story view with zero area is never picked.
        var bestStoryArea = 0L

        while (queue.isNotEmpty() && visited < MAX_NODES) {
            val node = queue.removeFirst()
            visited++
            val visible = node.isVisibleToUser
            val id = node.viewIdResourceName

            if (id != null && visible) {
                // Only visible nodes with an id are matched against the id sets.
                if (wantReels && !reelsFound && rules.reelsIdSet.contains(id)) reelsFound = true
                if (wantExplore && rules.exploreIdSet.contains(id)) {
                    node.getBoundsInScreen(tmp)
                    // When several Explore views match, the one with the largest area wins.
                    if (exploreRect == null || area(tmp) > area(exploreRect)) exploreRect = Rect(tmp)
                    exploreById = true
                }
                if (wantExplore && rules.exploreTabGridIdSet.contains(id)) {
                    node.getBoundsInScreen(tmp)
                    if (tabGridRect == null || area(tmp) > area(tabGridRect)) tabGridRect = Rect(tmp)
                }
                if (checkDm && !sawDm) sawDm = rules.isDmViewId(id)
                if (!sawInbox && rules.dmInboxIdSet.contains(id)) sawInbox = true
                if (wantStoryAds && rules.isStoryViewId(id)) {
                    node.getBoundsInScreen(tmp)
                    val storyArea = area(tmp)
                    if (storyArea > bestStoryArea) {
                        storyViewer = node
                        bestStoryArea = storyArea
                    }
                }
                // The first blocking id in walk order is kept; a Reels view and DM views block
                // covers as well as the listed no-cover ids.
                if (wantCoverInfo && !coverBlocked) {
                    coverBlocked = rules.reelsIdSet.contains(id) || rules.isDmViewId(id) ||
                        rules.isNoCoverViewId(id)
                    if (coverBlocked) {
                        blockedBy = id.removePrefix("$IG:id/")
                        blockingNode = node
                    }
                }
            }

            // Editable fields in the lower 65% are typing boxes and block covers; those in the
            // upper zone are taken as the Explore search bar.
            if (wantCoverInfo && visible && node.isEditable) {
                node.getBoundsInScreen(tmp)
                if (tmp.top >= searchZone) {
                    // A typing box in the lower part of the screen.
                    if (!coverBlocked) blockingNode = node
                    blockedBy = "typing box"
                    coverBlocked = true
                } else if (wantExplore) {
                    searchBarBottom = maxOf(searchBarBottom, tmp.bottom)
                    // Text shown only as a hint does not count as a search in progress.
                    val hasText = !node.text.isNullOrEmpty() && !node.isShowingHintText
                    if (node.isFocused || hasText) searchActive = true
                }
            } else if (wantExplore && visible && looksLikeSearch(node)) {
                node.getBoundsInScreen(tmp)
                if (tmp.top < searchZone && tmp.height() < screenHeight / 8) {
                    searchBarBottom = maxOf(searchBarBottom, tmp.bottom)
                }
            }

            if (wantFeed && visible && id != null && rules.feedTopIdSet.contains(id)) {
                node.getBoundsInScreen(tmp)
                // Only feed-top views in the upper third count; the lowest bottom among them
                // becomes the feed clip top.
                if (tmp.top < screenHeight / 3) feedTop = maxOf(feedTop, tmp.bottom)
            }

            if (wantFeed && visible && !onFeedPage && id != null && rules.feedPageTitleIdSet.contains(id)) {
                val title = node.text?.toString() ?: node.contentDescription?.toString()
                // A page title matching one of the feed titles marks the feed page even when the
                // Home tab is not selected.
                if (title != null && rules.feedPageTitles.any { title.equals(it, ignoreCase = true) }) {
                    onFeedPage = true
                }
            }

            if (wantFeed && visible && node.isScrollable && scrollsVertically(node)) {
                node.getBoundsInScreen(tmp)
                val listArea = area(tmp)
                // The largest vertical scrollable becomes the feed; with >=, a later node of equal
                // area replaces an earlier one.
                if (listArea >= bestFeedArea) {
                    bestFeedArea = listArea
                    feedCandidate = node
                }
            }

            val desc = node.contentDescription?.toString()
            if (desc != null && desc.isNotBlank()) {
                val isReelsTab = rules.reelsTabDescs.any { descMatches(desc, it) }

                // A selected Home tab inside a tab bar marks the Home feed and gives the first
                // tab-bar top.
                if (node.isSelected && wantFeed && !onHomeTab && isHomeDesc(desc)) {
                    val bar = tabBarOf(node)
                    if (bar != null) {
                        if (tabBarTop <= 0) tabBarTop = tabTop(bar)
                        onHomeTab = true
                    }
                }

                if (node.isSelected) {
                    val isExploreTab = !isReelsTab && wantExplore &&
                        rules.exploreTabDescs.any { descMatches(desc, it) }
                    // Only a selected tab inside a tab bar counts; a selected Explore label
                    // outside one is ignored.
                    if (isReelsTab && wantReels || isExploreTab) {
                        val bar = tabBarOf(node)
                        if (bar != null) {
                            if (isReelsTab) {
                                // A selected Reels tab ends the walk at once with a tab-based
                                // detection; only the story viewer found so far is kept.
                                return Scan(
                                    Detection(Target.REELS, true, bar), false, null, null, false, -1, -1,
                                    null, false, false, storyViewer = storyViewer,
                                )
                            }
                            exploreTabBar = bar
                            // The selected Explore tab's bar sets the tab-bar top even when the
                            // Home tab set one before.
                            tabBarTop = tabTop(bar)
                        }
                    }
                }

                if (hideIcon && isReelsTab && !reelsIconFound && visible) {
                    val labelRect = Rect()
                    node.getBoundsInScreen(labelRect)
                    val cell = cachedReelsCell
                    // Same label bounds as last time: reuse the stored cell and tab-bar top
                    // without looking for the bar.
                    if (cell != null && labelRect == cachedReelsLabel) {
                        reelsTabRect = Rect(cell)
                        if (tabBarTop <= 0) tabBarTop = cachedTabBarTop
                        reelsIconFound = true
                    } else {
                        val bar = tabBarOf(node)
                        val top = if (bar != null) tabTop(bar) else -1
                        // The bar must be visible and its Home tab in the bottom quarter of the
                        // screen.
                        if (bar != null && bar.isVisibleToUser && top >= screenHeight * 3 / 4) {
                            // The tab cell is the label's parent unless that is the bar itself.
                            val cellNode = node.parent?.takeIf { it != bar } ?: node
                            val cellRect = Rect()
                            cellNode.getBoundsInScreen(cellRect)
                            cachedReelsLabel.set(labelRect)
                            cachedReelsCell = Rect(cellRect)
                            cachedTabBarTop = top
                            if (tabBarTop <= 0) tabBarTop = top
                            reelsTabRect = cellRect
                            reelsIconFound = true
                        }
                    }
                }
            }

            // Children go to the back of the queue, so nodes near the root are seen first and the
            // MAX_NODES cut drops the deepest nodes.
            for (i in 0 until node.childCount) {
                node.getChild(i)?.let { queue.add(it) }
            }
        }

        // Deep scans search the whole tree by id for items the capped walk may have missed.
        if (deepSearch) {
            if (wantReels && !reelsFound && firstVisible(root, rules.reelsViewIds) != null) reelsFound = true
            if (wantExplore && exploreRect == null) {
                val exploreNode = firstVisible(root, rules.exploreViewIds)
                if (exploreNode != null) {
                    val r = Rect()
                    exploreNode.getBoundsInScreen(r)
                    exploreRect = r
                    exploreById = true
                }
            }
            // Still inside DMs: the walk result is kept and no extra lookup is done.
            val inDmNow = dmContext && leftDmAt == 0L
            val truncated = visited >= MAX_NODES
            // Only the first DM id is looked up here, to keep the lookup short.
            if (checkDm && !sawDm && !inDmNow && rules.dmViewIds.isNotEmpty()) {
                sawDm = firstVisible(root, rules.dmViewIds.take(1)) != null
            }
            // When the walk was cut short, all DM ids are searched before covers are allowed.
            if (wantCoverInfo && !coverBlocked && truncated) {
                coverBlocked = sawDm || firstVisible(root, rules.dmViewIds) != null
            }
        }

        // The tab-grid rect is used only when no Explore id gave a rect and the Explore tab is
        // selected.
        val gridRect = if (exploreRect != null || exploreTabBar == null) exploreRect else tabGridRect
        val reels = if (reelsFound) Detection(Target.REELS, false) else null
        val exploreVisible = exploreTabBar != null || exploreById
        // A Reels view on screen also keeps covers off.
        val blocked = coverBlocked || wantCoverInfo && reelsFound
        val onHome = onHomeTab || onFeedPage
        // The feed list counts only on the Home feed or a feed page.
        val feed = if (onHome) feedCandidate else null
        return Scan(
            reels, exploreVisible, exploreTabBar, gridRect, searchActive, searchBarBottom, tabBarTop,
            reelsTabRect, sawDm, blocked, onHome, feed, feedTop, storyViewer, sawInbox, blockedBy, blockingNode,
        )
    }

    /**
     * Computed in Long so width times height cannot overflow an Int.
     */
    private fun area(r: Rect): Long = r.width().toLong() * r.height()

    /**
     * Pagers are never the feed; a grid with one row and several columns (for example rowCount 1,
     * columnCount 5) is horizontal; no collection info counts as vertical.
     */
    private fun scrollsVertically(node: AccessibilityNodeInfo): Boolean {
        if (node.className?.contains("ViewPager") == true) return false
        if (node.viewIdResourceName?.contains("pager", ignoreCase = true) == true) return false
        val info = node.collectionInfo ?: return true
        return info.rowCount > 1 || info.columnCount <= 1
    }

    /**
     * The order of ids sets priority: the first id with a visible match wins.
     */
    private fun firstVisible(root: AccessibilityNodeInfo, ids: List<String>): AccessibilityNodeInfo? {
        for (id in ids) {
            val hit = root.findAccessibilityNodeInfosByViewId("$IG:id/$id").firstOrNull { it.isVisibleToUser }
            if (hit != null) return hit
        }
        return null
    }

    private fun descMatches(desc: String, candidate: String): Boolean =
        DetectionRules.labelMatches(desc, candidate)

    /** The bottom tab bar holding [node]: its parent or grandparent with a Home tab. */
    private fun tabBarOf(node: AccessibilityNodeInfo): AccessibilityNodeInfo? {
        // Checks only two levels up; a tab nested deeper is not tied to a bar.
        val parent = node.parent ?: return null
        if (hasHomeChild(parent)) return parent
        val grandParent = parent.parent ?: return null
        return if (hasHomeChild(grandParent)) grandParent else null
    }

    /**
     * Top edge of the bar's Home tab, or -1 when it has none.
     */
    private fun tabTop(bar: AccessibilityNodeInfo): Int {
        val home = findHomeTab(bar) ?: return -1
        val r = Rect()
        home.getBoundsInScreen(r)
        return r.top
    }

    private fun hasHomeChild(container: AccessibilityNodeInfo): Boolean = findHomeTab(container) != null

    /**
     * Containers with no children or more than 12 are not taken as a tab bar; cells with 1 to 4
     * children are searched one level in.
     */
    private fun findHomeTab(bar: AccessibilityNodeInfo): AccessibilityNodeInfo? {
        val count = bar.childCount
        if (count == 0 || count > 12) return null
        for (i in 0 until count) {
            val child = bar.getChild(i) ?: continue
            if (isHomeDesc(child.contentDescription?.toString())) return child
            val innerCount = child.childCount
            if (innerCount in 1..4) {
                for (j in 0 until innerCount) {
                    val inner = child.getChild(j) ?: continue
                    if (isHomeDesc(inner.contentDescription?.toString())) {
                        // Returns whichever of the cell and its inner node can take a click.
                        return if (!child.isClickable && inner.isClickable) inner else child
                    }
                }
            }
        }
        return null
    }

    private fun isHomeDesc(desc: String?): Boolean =
        desc != null && rules.homeTabDescs.any { descMatches(desc, it) }

    private fun clickHomeTab(bar: AccessibilityNodeInfo): Boolean {
        val home = findHomeTab(bar) ?: return false
        // A Home tab that is not clickable counts as a failed click, so block falls back to Back.
        return home.isClickable && home.performAction(AccessibilityNodeInfo.ACTION_CLICK)
    }

    /**
     * Takes one action to leave the blocked screen, keeps the cooldown and retries, and counts the
     * block.
     */
    private fun block(detection: Detection) {
        val now = SystemClock.uptimeMillis()

        // Throttle: never act twice within the action cooldown.
        val waitMs = ACTION_COOLDOWN_MS - (now - lastActionAt)
        if (waitMs > 0) {
            scheduleRecheck(waitMs + 50)
            return
        }

        val done = if (detection.viaTab) {
            // Tries the Home tab first and presses Back only when there is no bar or the click
            // fails.
            detection.tabBar != null && clickHomeTab(detection.tabBar) || safeBack()
        } else {
            // Reached another way (search, notification): go back.
            safeBack()
        }

        // A failed action schedules a retry; once MAX_RETRIES is passed nothing more is scheduled
        // here.
        if (!done) {
            failedAttempts++
            if (failedAttempts <= MAX_RETRIES) scheduleRecheck(RETRY_MS)
            return
        }

        failedAttempts = 0
        lastActionAt = now
        state.incrementToday()

        // Timestamps older than RAPID_WINDOW_MS are dropped before the new one is added, so the
        // deque holds only recent blocks.
        while (recentBlocks.isNotEmpty() && now - recentBlocks.first() > RAPID_WINDOW_MS) {
            recentBlocks.removeFirst()
        }
        recentBlocks.addLast(now)

        Log.i(TAG, "Blocked ${detection.target} (viaTab=${detection.viaTab}, today=${state.todayCount()})")

        // Only Reels blocks show the overlay, and only from the third block within the window.
        if (recentBlocks.size >= RAPID_THRESHOLD && detection.target == Target.REELS) {
            showOverlay(detection.target)
        }

        // After a block: verify again once Instagram has settled.
        scheduleRecheck(ACTION_COOLDOWN_MS + 50)
    }

    /**
     * Editable fields, ids from the Explore search id set, and any text, description or hint with
     * the whole word "search" count.
     */
    private fun looksLikeSearch(node: AccessibilityNodeInfo): Boolean {
        if (node.isEditable) return true
        if (rules.exploreSearchIdSet.contains(node.viewIdResourceName)) return true
        return listOf(node.text, node.contentDescription, node.hintText)
            .any { it != null && SEARCH_WORD.containsMatchIn(it) }
    }

    /** A tap on the search bar lifts the Explore cover for a while. */
    private fun onPossibleSearchTap(event: AccessibilityEvent) {
        // Acts only while Explore blocking is on and the last scan saw Explore.
        if (!state.blockExplore || !exploreOnScreen) return
        val source = event.source ?: return
        val r = Rect()
        source.getBoundsInScreen(r)
        // Uses the same 35% upper zone as scan.
        if (r.top >= resources.displayMetrics.heightPixels * 35 / 100) return
        if (!looksLikeSearch(source)) return
        // The cover comes down at once; searchGraceEnd rescans 50 ms after the grace to put it
        // back if needed.
        searchGraceUntil = SystemClock.uptimeMillis() + SEARCH_GRACE_MS
        covers.hide("explore")
        handler.removeCallbacks(searchGraceEnd)
        handler.postDelayed(searchGraceEnd, SEARCH_GRACE_MS + 50)
        if (state.debugMode) Log.d(TAG, "Search bar tapped: Explore cover off")
    }

    /**
     * Handles two taps: the Explore tab, and taps inside the DM inbox above the tab bar.
     */
    private fun onTap(event: AccessibilityEvent) {
        val source = event.source ?: return
        val desc = source.contentDescription?.toString()
        if (state.debugMode) Log.d(TAG, "Tap: class=${event.className} inbox=$lastScanInbox")

        // Explore tab tapped: put the last Explore cover up right away.
        if (state.blockExplore && desc != null &&
            rules.exploreTabDescs.any { DetectionRules.labelMatches(desc, it) }
        ) {
            // No cover goes up if Explore was never covered before.
            val rect = lastExploreRect ?: return
            exploreTapUntil = SystemClock.uptimeMillis() + EXPLORE_TAP_HOLD_MS
            covers.show("explore", rect, getString(R.string.explore_cover))
            ensureWatchdog()
            // The recheck lands just after the tap hold, when scans may hide the cover again.
            scheduleRecheck(EXPLORE_TAP_HOLD_MS + 50)
            return
        }

        // In the inbox, a tap that ends above the tab bar takes the Reels-tab cover down until the
        // next scan sets it again.
        if (lastScanInbox && covers.has("reelsTab") && cachedTabBarTop > 0) {
            val r = Rect()
            source.getBoundsInScreen(r)
            if (r.bottom <= cachedTabBarTop) covers.hide("reelsTab")
        }
    }

    /**
     * Re-checks the last story viewer between full scans, at most once per STORY_CHECK_MS.
     */
    private fun checkStoryNow() {
        val viewer = lastStoryViewer ?: return
        val now = SystemClock.uptimeMillis()
        if (now - lastStoryCheckAt < STORY_CHECK_MS) return
        lastStoryCheckAt = now
        // From API 33 the root is asked for with no prefetch flags, since only its package is
        // read.
        val root = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) getRootInActiveWindow(0) else rootInActiveWindow
        // Instagram must be in front and the viewer still present and visible; otherwise the
        // viewer is forgotten and its cover removed.
        if (root?.packageName?.toString() == IG && viewer.refresh() && viewer.isVisibleToUser) {
            handleStoryAd(viewer)
            return
        }
        lastStoryViewer = null
        covers.hide("storyAd")
    }

    /** Feed scrolled: hide the row covers and rescan once the scroll settles. */
    private fun onFeedScrolled(event: AccessibilityEvent) {
        // Only scrolls of the current feed list are handled; others are ignored.
        val list = feedList ?: return
        if (event.source != list) return
        val now = SystemClock.uptimeMillis()
        lastFeedScrollAt = now
        // Row covers come down on any movement and return after the list settles.
        covers.hideWithPrefix("feed")

        val from = event.fromIndex
        val deltaY = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) event.scrollDeltaY else 0
        // Scroll delta sets the direction; without it, a change of fromIndex does, for example
        // from 5 to 7 gives 1; otherwise 0.
        val direction = when {
            deltaY != 0 -> if (deltaY > 0) 1 else -1
            from >= 0 && lastFeedFrom >= 0 && from != lastFeedFrom -> if (from > lastFeedFrom) 1 else -1
            else -> 0
        }
        if (from >= 0) lastFeedFrom = from
        // Reaching the top of the list forgets the Caught Up position.
        if (from == 0) caughtUpPos = -1

        // A scroll against the running skip comes from the user.
        val userReversed = direction != 0 && direction != skipDirection && now < skipUntil + USER_SCROLL_GAP_MS
        if (userReversed) skipUntil = 0L
        // A user scroll resets the skip count and sets the feed direction the skips follow.
        if (userReversed || now >= skipUntil + USER_SCROLL_GAP_MS) {
            skipsWithoutUser = 0
            if (direction != 0) feedDirection = direction
        }

        handler.removeCallbacks(feedSettled)
        // The settle check waits for the running skip to end; for example, with skipUntil 300 ms
        // ahead it runs after 320 ms.
        handler.postDelayed(feedSettled, maxOf(FEED_SETTLE_MS, skipUntil - now + 20))
    }

    /**
     * Finds the visible feed rows, marks each with flags from ids and labels, spreads the marks
     * over runs of rows, then either swipes past unwanted groups or covers them.
     */
    private fun updateFeed(list: AccessibilityNodeInfo, still: Boolean) {
        if (!still) {
            covers.hideWithPrefix("feed")
            return
        }
        val now = SystemClock.uptimeMillis()
        lastFeedScanAt = now
        val hideAds = state.hideFeedAds
        val hideSuggested = state.hideSuggestedPosts

        val listRect = Rect()
        list.getBoundsInScreen(listRect)
        val clip = Rect(listRect)
        // Clip edges apply only when they fall inside the list; for example, a list from 200 to
        // 2,300 with a header bottom at 350 and tab bar at 2,200 clips to 350 to 2,200.
        if (feedClipTop > clip.top && feedClipTop < clip.bottom) clip.top = feedClipTop
        if (feedClipBottom > clip.top && feedClipBottom < clip.bottom) clip.bottom = feedClipBottom
        if (clip.height() <= 0) return

        val rows = ArrayList<FeedRow>()
        // intersect trims each row rect to the part inside the list; rows fully outside are
        // skipped.
        for (i in 0 until minOf(list.childCount, MAX_FEED_ROWS)) {
            val child = list.getChild(i) ?: continue
            val r = Rect()
            child.getBoundsInScreen(r)
            if (r.intersect(listRect)) {
                rows.add(FeedRow(child, r, child.collectionItemInfo?.rowIndex ?: -1))
            }
        }
        // Rows are ordered top to bottom so runs follow the screen.
        rows.sortBy { it.rect.top }
        // Without item positions, number the rows from the last scroll index.
        if (rows.any { it.pos < 0 }) {
            // If any row lacks a position, all rows are numbered from lastFeedFrom, or all become
            // -1 when no scroll index is known.
            rows.forEachIndexed { i, row -> row.pos = if (lastFeedFrom >= 0) lastFeedFrom + i else -1 }
        }

        // For example, hiding ads only gives 1, suggested only 2, both 3.
        val mode = (if (hideSuggested) 2 else 0) or (if (hideAds) 1 else 0)
        // A mode change drops positions and the Caught Up position built for the old mode.
        if (mode != rowFlagsMode) {
            badPositions = HashMap()
            caughtUpPos = -1
        }

        // Reuse the last marker search while nothing scrolled and every row is known.
        val cached = mode == rowFlagsMode && lastFeedScrollAt < lastFeedFreshAt &&
            now - lastFeedFreshAt < FEED_RESCAN_MS && rows.all { rowFlags.containsKey(it.node) }
        if (cached) {
            for (row in rows) row.flags = rowFlags[row.node] ?: 0
        } else {
            val started = SystemClock.uptimeMillis()
            lastFeedFreshAt = now
            markIds(list, rules.feedHeaderViewIds, rows, listRect, ROW_HEADER)
            markLabels(list, rows, listRect, rules.feedHeaderDescs, ROW_HEADER, false)
            if (hideAds) {
                // Short labels are only matched exactly in the subtitle views.
                val (shortLabels, longLabels) = rules.sponsoredLabels.partition { it.length < MIN_SEARCH_LABEL }
                markLabels(list, rows, listRect, longLabels, ROW_AD, false)
                if (shortLabels.isNotEmpty()) {
                    for (id in rules.feedSubtitleViewIds) {
                        // Subtitle text is trimmed and compared with no regard to case.
                        val hits = list.findAccessibilityNodeInfosByViewId("$IG:id/$id").filter { node ->
                            val text = (node.text ?: node.contentDescription)?.toString()?.trim() ?: ""
                            shortLabels.any { text.equals(it, ignoreCase = true) }
                        }
                        markRows(hits, rows, listRect, ROW_AD)
                    }
                }
                markIds(list, rules.feedAdViewIds, rows, listRect, ROW_AD)
            }
            if (hideSuggested) {
                markLabels(list, rows, listRect, rules.suggestedLabels, ROW_SUGGESTED, false)
                markIds(list, rules.feedFollowViewIds, rows, listRect, ROW_FOLLOW)
                markLabels(list, rows, listRect, rules.followLabels, ROW_FOLLOW, false)
                // Caught Up labels match when the text merely contains them.
                markLabels(list, rows, listRect, rules.caughtUpLabels, ROW_CAUGHT_UP, true)
            }
            // Stores this search's flags for the cache, replacing the old map.
            rowFlags = rows.associateTo(HashMap()) { it.node to it.flags }
            rowFlagsMode = mode
            if (state.debugMode) {
                Log.d(TAG, "Feed markers searched in ${SystemClock.uptimeMillis() - started}ms")
            }
        }

        // The first visible Caught Up row with a position updates caughtUpPos.
        rows.firstOrNull { (it.flags and ROW_CAUGHT_UP) != 0 && it.pos >= 0 }?.let { caughtUpPos = it.pos }
        // If the row now at that position has no Caught Up flag, the stored position is no longer
        // right and is dropped.
        if (caughtUpPos >= 0 && rows.any { it.pos == caughtUpPos && (it.flags and ROW_CAUGHT_UP) == 0 }) {
            caughtUpPos = -1
        }

        // Rows before the first marked row continue the run seen on an earlier screen.
        val firstStart = rows.indexOfFirst { (it.flags and ROW_STARTS) != 0 }
        var fill = (0 until if (firstStart < 0) rows.size else firstStart)
            .firstNotNullOfOrNull { badPositions[rows[it].pos] } ?: 0

        // Each header/suggested/caught-up marker starts a new run; everything past Caught Up is unwanted.
        val marks = IntArray(rows.size)
        var runStart = 0
        var pastCaughtUp = false
        for (i in rows.indices) {
            val flags = rows[i].flags
            // A row past the Caught Up position closes the current run and marks itself and all
            // later rows Caught Up.
            if (!pastCaughtUp && caughtUpPos >= 0 && rows[i].pos > caughtUpPos) {
                marks.fill(fill, runStart, i)
                pastCaughtUp = true
            }
            if (pastCaughtUp) {
                marks[i] = ROW_CAUGHT_UP
            } else if ((flags and ROW_CAUGHT_UP) != 0) {
                marks.fill(fill, runStart, i)
                pastCaughtUp = true
            } else {
                if ((flags and ROW_STARTS) != 0) {
                    marks.fill(fill, runStart, i)
                    runStart = i
                    fill = 0
                }
                // An ad makes the whole run an ad run, even after a suggested mark.
                if ((flags and ROW_AD) != 0) {
                    fill = ROW_AD
                } else if ((flags and (ROW_SUGGESTED or ROW_FOLLOW)) != 0 && fill == 0) {
                    fill = ROW_SUGGESTED
                }
            }
        }
        // The last run extends to the bottom row.
        if (!pastCaughtUp) marks.fill(fill, runStart, rows.size)

        // Join adjacent unwanted rows into cover groups.
        val newBad = HashMap<Int, Int>()
        val groups = ArrayList<Pair<Rect, Int>>()
        var i = 0
        while (i < rows.size) {
            if (marks[i] == 0) {
                i++
                continue
            }
            val union = Rect(rows[i].rect)
            val kind = marks[i]
            while (i < rows.size && marks[i] != 0) {
                union.union(rows[i].rect)
                // Positions of unwanted rows are remembered for the next screen; Caught Up rows
                // and rows without a position are not.
                if (rows[i].pos >= 0 && marks[i] != ROW_CAUGHT_UP) newBad[rows[i].pos] = marks[i]
                i++
            }
            // Groups outside the clip are dropped; the rest are trimmed to it.
            if (union.intersect(clip)) groups.add(union to kind)
        }
        // Positions not seen on this screen are forgotten.
        badPositions = newBad

        if (state.debugMode && now - lastFeedLogAt > 1000L) {
            lastFeedLogAt = now
            val codes = rows.indices.joinToString(" ") {
                rowCode(rows[it].flags) + if (marks[it] != 0) "*" else ""
            }
            Log.d(
                TAG,
                "Feed rows (H=header A=ad S=suggested F=follow C=caught-up, *=unwanted): $codes " +
                    "dir=$feedDirection first=${rows.firstOrNull()?.pos} caughtUp=$caughtUpPos"
            )
        }

        // While a skip swipe is running or settling, the feed is left as it is.
        if (now < skipUntil) return
        val tooManySkips = skipsWithoutUser >= MAX_SKIPS_WITHOUT_USER
        // For example, list top 200, clip top 600 and clip height 1,600: 400 > 240, so no skip is
        // tried.
        val storiesShowing = clip.top - listRect.top > clip.height() * STORIES_SHOWING_SHARE
        var shown = 0
        // Covers are shown only when a skip is not tried or did not happen.
        if (groups.isEmpty() || tooManySkips || storiesShowing || !skipPast(groups, clip)) {
            for ((rect, _) in groups) {
                if (shown >= MAX_FEED_COVERS) break
                // After too many skips in a row, groups that fill most of the view are left
                // uncovered.
                if (tooManySkips && rect.height() >= clip.height() * SKIP_FILL_SHARE) continue
                covers.show("feed$shown", rect, animate = false)
                shown++
            }
        }
        // Covers with keys from the shown count up to MAX_FEED_COVERS are taken down.
        for (k in shown until MAX_FEED_COVERS) covers.hide("feed$k")
        if (shown > 0) ensureWatchdog()
    }

    /** Swipes the feed past the unwanted groups, or back above the Caught Up banner. */
    private fun skipPast(groups: List<Pair<Rect, Int>>, view: Rect): Boolean {
        // Returns true only when a skip swipe was dispatched; a positive distance moves forward, a
        // negative one back.
        val height = view.height()

        // A group counts as reached when it fills 60% of the view or has come near the edge the
        // feed is moving toward.
        fun reached(rect: Rect, forward: Boolean): Boolean =
            rect.height() >= SKIP_FILL_SHARE * height || (
                if (forward) rect.top < view.top + height * SKIP_EDGE_SHARE
                else rect.bottom > view.bottom - height * SKIP_EDGE_SHARE
                )

        // A large or high Caught Up group wins over all others.
        val caughtUp = groups.firstOrNull { (rect, kind) ->
            kind == ROW_CAUGHT_UP && (rect.height() >= height * SKIP_MIN_SHARE || rect.top < view.top + height / 2)
        }
        // Example, view 200 to 2,200: a forward group from 500 to 1,400 is reached (500 < 700) and
        // gives 1,200; a Caught Up group at 1,500 gives -700.
        val distance: Int? = when {
            caughtUp != null -> -(view.bottom - caughtUp.first.top)
            feedDirection > 0 -> groups.firstOrNull { reached(it.first, true) }?.let { it.first.bottom - view.top }
            else -> groups.lastOrNull { reached(it.first, false) }?.let { -(view.bottom - it.first.top) }
        }
        if (distance == null) return false
        // Distances under MIN_SKIP_PX are left to covers.
        if (abs(distance) < MIN_SKIP_PX) return false
        if (!swipeFeed(view, distance)) return false
        // Counts toward MAX_SKIPS_WITHOUT_USER until a user scroll resets it.
        skipsWithoutUser++
        Log.i(
            TAG,
            "Skipped ${if (caughtUp != null) "back to the end of the friends feed" else "an ad or suggested post"} " +
                "(${distance}px)"
        )
        return true
    }

    /**
     * Drags one finger vertically through the center of the view and holds it before lifting;
     * returns whether the gesture was accepted.
     */
    private fun swipeFeed(view: Rect, distance: Int): Boolean {
        // The slop is added to the move because the list only starts scrolling once the finger has
        // moved past it.
        val slop = ViewConfiguration.get(this).scaledTouchSlop
        val x = view.exactCenterX()
        val startY: Float
        val room: Float
        // Forward skips drag up from near the bottom; back skips drag down from near the top, each
        // keeping SWIPE_EDGE_PX from the edges.
        if (distance > 0) {
            startY = view.bottom - SWIPE_EDGE_PX.toFloat()
            room = startY - (view.top + SWIPE_EDGE_PX)
        } else {
            startY = view.top + maxOf(SWIPE_EDGE_PX.toFloat(), view.height() * SWIPE_UP_START_SHARE)
            room = view.bottom - SWIPE_EDGE_PX - startY
        }
        // For example, view 200 to 2,200, distance 1,200 and slop 24: start 2,160, room 1,920,
        // move 1,224, end 936, duration 204 ms.
        val move = minOf((abs(distance) + slop).toFloat(), room)
        // No swipe when the room allows no movement past the slop.
        if (move <= slop) return false
        val endY = if (distance > 0) startY - move else startY + move
        val duration = maxOf(SKIP_MIN_MOVE_MS, (move / SKIP_MOVE_PX_PER_MS).toLong())
        return try {
            val path = Path().apply {
                moveTo(x, startY)
                lineTo(x, endY)
            }
            // The stroke is marked to continue, so the finger stays down for the hold stroke.
            val stroke = GestureDescription.StrokeDescription(path, 0L, duration, true)
            val callback = object : AccessibilityService.GestureResultCallback() {
                override fun onCompleted(gestureDescription: GestureDescription?) {
                    // Hold still at the end before lifting so the list doesn't fling on.
                    val hold = Path().apply { moveTo(x, endY) }
                    // Continues the same touch at rest for SKIP_HOLD_MS before it lifts.
                    val release = stroke.continueStroke(hold, 0L, SKIP_HOLD_MS, false)
                    dispatchGesture(GestureDescription.Builder().addStroke(release).build(), null, null)
                }
            }
            val dispatched = dispatchGesture(GestureDescription.Builder().addStroke(stroke).build(), callback, null)
            if (dispatched) {
                // The skip window covers the move, the hold and the settle time.
                skipUntil = SystemClock.uptimeMillis() + duration + SKIP_HOLD_MS + SKIP_SETTLE_MS
                skipDirection = if (distance > 0) 1 else -1
            }
            dispatched
        } catch (e: RuntimeException) {
            Log.w(TAG, "Skip swipe failed", e)
            false
        }
    }

    /**
     * One letter per flag for debug logs, or "." for a row with none.
     */
    private fun rowCode(flags: Int): String = buildString {
        if ((flags and ROW_HEADER) != 0) append('H')
        if ((flags and ROW_AD) != 0) append('A')
        if ((flags and ROW_SUGGESTED) != 0) append('S')
        if ((flags and ROW_FOLLOW) != 0) append('F')
        if ((flags and ROW_CAUGHT_UP) != 0) append('C')
        if (isEmpty()) append('.')
    }

    /**
     * Marks every row that holds a visible node with one of the ids.
     */
    private fun markIds(
        list: AccessibilityNodeInfo,
        ids: List<String>,
        rows: List<FeedRow>,
        bounds: Rect,
        flag: Int,
    ) {
        for (id in ids) {
            markRows(list.findAccessibilityNodeInfosByViewId("$IG:id/$id"), rows, bounds, flag)
        }
    }

    private fun markLabels(
        list: AccessibilityNodeInfo,
        rows: List<FeedRow>,
        bounds: Rect,
        labels: List<String>,
        flag: Int,
        contains: Boolean,
    ) {
        for (label in labels) {
            // The text search matches substrings; the filter then keeps nodes whose text or
            // description matches the label fully or, with contains, includes it.
            val hits = list.findAccessibilityNodeInfosByText(label).filter { node ->
                listOfNotNull(node.text?.toString(), node.contentDescription?.toString()).any { text ->
                    if (contains) text.contains(label, ignoreCase = true)
                    else DetectionRules.labelMatches(text, label)
                }
            }
            markRows(hits, rows, bounds, flag)
        }
    }

    /** Adds [flag] to the row holding the vertical center of each visible node. */
    private fun markRows(nodes: List<AccessibilityNodeInfo>, rows: List<FeedRow>, bounds: Rect, flag: Int) {
        // Nodes are trimmed to the list bounds before their center is taken; nodes outside it mark
        // nothing.
        val r = Rect()
        for (node in nodes) {
            if (!node.isVisibleToUser) continue
            node.getBoundsInScreen(r)
            if (!r.intersect(bounds)) continue
            val centerY = r.centerY()
            // The first row whose rect holds the center gets the flag; a center between rows marks
            // none.
            rows.firstOrNull { centerY >= it.rect.top && centerY < it.rect.bottom }
                ?.let { it.flags = it.flags or flag }
        }
    }

    /** Covers and swipes past a story ad. Returns true when [viewer] shows an ad. */
    private fun handleStoryAd(viewer: AccessibilityNodeInfo): Boolean {
        // Checks the viewer for ad markers; if one is found, covers the viewer and swipes to the
        // next story at most once per cooldown.
        val now = SystemClock.uptimeMillis()
        val viewerRect = Rect()
        viewer.getBoundsInScreen(viewerRect)
        if (viewerRect.isEmpty) return false
        // Ad phrases and sponsored labels count only in the top third of the viewer.
        val topBand = viewerRect.top + viewerRect.height() / 3
        val hitRect = Rect()

        // Writes the node's bounds to hitRect, which the text checks read after the call.
        fun inViewer(node: AccessibilityNodeInfo): Boolean {
            if (node.isVisibleToUser) {
                node.getBoundsInScreen(hitRect)
                if (viewerRect.contains(hitRect)) return true
            }
            return false
        }

        // Ad ids count anywhere in the viewer; phrases and long sponsored labels count only in the
        // top band.
        val isAd = rules.storyAdViewIds.any { id ->
            viewer.findAccessibilityNodeInfosByViewId("$IG:id/$id").any { inViewer(it) }
        } || rules.storyAdPhrases.any { phrase ->
            viewer.findAccessibilityNodeInfosByText(phrase).any { node ->
                inViewer(node) && hitRect.top < topBand &&
                    listOfNotNull(node.text?.toString(), node.contentDescription?.toString())
                        .any { it.contains(phrase, ignoreCase = true) }
            }
        } || rules.sponsoredLabels.filter { it.length >= MIN_SEARCH_LABEL }.any { label ->
            viewer.findAccessibilityNodeInfosByText(label).any { node ->
                inViewer(node) && hitRect.top < topBand &&
                    listOfNotNull(node.text?.toString(), node.contentDescription?.toString())
                        .any { DetectionRules.labelMatches(it, label) }
            }
        }

        if (!isAd) {
            // A page without an ad removes the cover unless a skip swipe was sent within
            // STORY_SWIPE_MS.
            if (covers.has("storyAd") && now - lastStorySkipAt > STORY_SWIPE_MS) covers.hide("storyAd")
            return false
        }

        // Shown again on each detection; hideStoryCover is pushed back so the cover lasts at most
        // STORY_COVER_MAX_MS after the last one.
        covers.show("storyAd", viewerRect, animate = false, color = Color.BLACK)
        ensureWatchdog()
        handler.removeCallbacks(hideStoryCover)
        handler.postDelayed(hideStoryCover, STORY_COVER_MAX_MS)
        // Within the cooldown the ad counts as handled without a new swipe.
        if (now - lastStorySkipAt < STORY_SKIP_COOLDOWN_MS) return true

        val y = viewerRect.exactCenterY()
        val path = Path().apply {
            // Swipes right to left across the middle 70% of the viewer at its vertical center.
            moveTo(viewerRect.left + viewerRect.width() * 0.85f, y)
            lineTo(viewerRect.left + viewerRect.width() * 0.15f, y)
        }
        val gesture = GestureDescription.Builder()
            .addStroke(GestureDescription.StrokeDescription(path, 0L, STORY_SWIPE_MS))
            .build()
        // A refused swipe returns false, so runDetection goes on with normal handling.
        if (!dispatchGesture(gesture, null, null)) {
            Log.w(TAG, "Story ad found but the skip swipe was refused")
            return false
        }
        lastStorySkipAt = now
        scheduleRecheck(STORY_SKIP_COOLDOWN_MS + 50)
        Log.i(TAG, "Skipped a story ad")
        return true
    }

    /**
     * Back is pressed only while Instagram is in front; otherwise block counts the attempt as
     * failed.
     */
    private fun safeBack(): Boolean {
        if (rootInActiveWindow?.packageName?.toString() != IG) return false
        return performGlobalAction(GLOBAL_ACTION_BACK)
    }

    /**
     * Shows a full-screen notice that takes no focus and removes itself after OVERLAY_MS.
     */
    private fun showOverlay(target: Target) {
        if (overlayView != null) return
        val windowManager = getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val view = LayoutInflater.from(this).inflate(R.layout.overlay_blocked, null)
        view.findViewById<TextView>(R.id.tv_overlay_title)
            .setText(if (target == Target.REELS) R.string.overlay_reels else R.string.overlay_explore)
        val params = WindowManager.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
            PixelFormat.TRANSLUCENT,
        )
        try {
            windowManager.addView(view, params)
            overlayView = view
            // The timed removal goes through removeOverlay, which clears overlayView so the next
            // overlay can be shown.
            handler.postDelayed({ removeOverlay() }, OVERLAY_MS)
        } catch (e: Exception) {
            Log.e(TAG, "Overlay failed", e)
        }
    }

    /**
     * Errors from removing a view that is no longer attached are swallowed.
     */
    private fun removeOverlay() {
        overlayView?.let {
            try {
                (getSystemService(Context.WINDOW_SERVICE) as WindowManager).removeView(it)
            } catch (_: Exception) {
                // The view is already gone.
            }
        }
        overlayView = null
    }

    /**
     * Logs up to 60 view ids and 10 selected nodes from a walk of up to 500 nodes, at most once
     * per second.
     */
    private fun debugLog(root: AccessibilityNodeInfo) {
        val now = SystemClock.uptimeMillis()
        if (now - lastDebugLogAt < 1000L) return
        lastDebugLogAt = now
        val ids = LinkedHashSet<String>()
        val selected = ArrayList<String>()
        val queue = ArrayDeque<AccessibilityNodeInfo>()
        queue.add(root)
        var visited = 0
        while (queue.isNotEmpty() && visited < 500) {
            val node = queue.removeFirst()
            visited++
            node.viewIdResourceName?.let { ids.add(it.removePrefix("$IG:id/")) }
            if (node.isSelected && selected.size < 10) {
                val desc = node.contentDescription?.toString()?.take(40) ?: "<no desc>"
                selected.add("\"$desc\" tabBar=${tabBarOf(node) != null}")
            }
            for (i in 0 until node.childCount) {
                node.getChild(i)?.let { queue.add(it) }
            }
        }
        Log.d(TAG, "Screen IDs (${ids.size}): ${ids.take(60).joinToString(",")}")
        val selectedText = selected.joinToString("; ")
        Log.d(TAG, "Selected nodes: ${selectedText.ifEmpty { "none" }}")
    }

    override fun onInterrupt() {
        // No pending gestures to cancel.
    }

    /**
     * What a detection leaves: the Reels viewer or the Explore grid.
     */
    private enum class Target { REELS, EXPLORE }

    /**
     * viaTab is true when the item was reached from a selected tab; tabBar is then the bar whose
     * Home tab block clicks.
     */
    private class Detection(
        val target: Target,
        val viaTab: Boolean,
        val tabBar: AccessibilityNodeInfo? = null,
    )

    /**
     * A visible child of the feed list: its rect trimmed to the list, its feed position (or -1),
     * and the flags found by the marker search.
     */
    private class FeedRow(
        val node: AccessibilityNodeInfo,
        val rect: Rect,
        var pos: Int,
    ) {
        var flags = 0
    }

    /**
     * Everything one scan found; a scan ended by a selected Reels tab fills only reels and
     * storyViewer.
     */
    private class Scan(
        val reels: Detection?,
        val exploreVisible: Boolean,
        val exploreTabBar: AccessibilityNodeInfo?,
        val exploreGridRect: Rect?,
        val searchActive: Boolean,
        val searchBarBottom: Int,
        /** Bottom tab bar top edge (-1 when no tab bar is visible). */
        val tabBarTop: Int,
        /** Rect of the Reels tab cell (for the icon cover). */
        val reelsTabRect: Rect?,
        val sawDm: Boolean,
        /** A typing box or a view that must not be covered is on screen. */
        val coverBlocked: Boolean,
        /** The Home feed is on screen. */
        val onHome: Boolean = false,
        /** The vertical feed scrollable, when found. */
        val feedList: AccessibilityNodeInfo? = null,
        val feedTop: Int = -1,
        /** The story viewer, when a story is open. */
        val storyViewer: AccessibilityNodeInfo? = null,
        /** A Direct inbox view was seen in this scan. */
        val sawInbox: Boolean = false,
        /** What caused coverBlocked (for debug logs). */
        val blockedBy: String? = null,
        /** The node that caused coverBlocked. */
        val blockingNode: AccessibilityNodeInfo? = null,
    )
}
