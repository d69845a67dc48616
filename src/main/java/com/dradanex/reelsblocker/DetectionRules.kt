/*
 * Loads the Instagram view-ID and label lists that drive blocking from a JSON rules file, and
 * exposes them along with matching helpers. load reads the override in private storage if its size
 * is acceptable, otherwise the bundled asset. It then screens the text with depthOk and builds the
 * object through parse, which reads each list with parseList and falls back per list to the values
 * from fallback. A read failure, a nesting failure or a parse failure returns fallback whole.
 * checkImport runs the same checks on candidate text and returns a message for the user instead of
 * a rules object.
 */
package com.dradanex.reelsblocker

import android.content.Context
import android.util.Log
import java.io.File
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * All detection identifiers in one place, loaded from a JSON file on the
 * phone instead of being compiled into the APK. When Instagram renames a
 * view ID or tab label, you update a text file and copy it to your phone —
 * no rebuild, no reinstall.
 *
 * Two copies, checked on every load:
 *   1. [FILE_NAME] in the app's private storage — your own update.
 *   2. [FILE_NAME] in assets/ — the default shipped with the APK.
 * An override file that is non-empty and at most [MAX_FILE_BYTES] always
 * wins over the asset.
 *
 * If the chosen file can't be read or parsed, [fallback] hardcodes a
 * last-resort set so blocking degrades to "works, IDs may be stale" instead
 * of "crashes".
 */
class DetectionRules(
    val reelsViewIds: List<String>,
    val reelsTabDescs: List<String>,
    val exploreViewIds: List<String>,
    val exploreTabDescs: List<String>,
    val homeTabDescs: List<String>,
    val dmViewIds: List<String>,
    val dmViewIdPrefixes: List<String>,
    val dmInboxViewIds: List<String>,
    val noCoverViewIdPrefixes: List<String>,
    val exploreSearchViewIds: List<String>,
    val feedHeaderViewIds: List<String>,
    val feedHeaderDescs: List<String>,
    val sponsoredLabels: List<String>,
    val suggestedLabels: List<String>,
    val followLabels: List<String>,
    val caughtUpLabels: List<String>,
    val feedAdViewIds: List<String>,
    val feedPageTitleViewIds: List<String>,
    val feedPageTitles: List<String>,
    val feedSubtitleViewIds: List<String>,
    val feedFollowViewIds: List<String>,
    val feedTopViewIds: List<String>,
    val exploreTabGridViewIds: List<String>,
    val storyViewIdPrefixes: List<String>,
    val storyAdViewIds: List<String>,
    val storyAdPhrases: List<String>
) {

    // Fully-qualified forms ("com.instagram.android:id/<name>") of the view-ID
    // lists above, built once so lookups need no string concatenation.
    val reelsIdSet: Set<String> = reelsViewIds.map { "$IG_ID_PREFIX$it" }.toHashSet()
    /**
     * Same qualification as reelsIdSet, e.g. "explore_grid" becomes
     * "com.instagram.android:id/explore_grid", so callers compare raw node IDs with no
     * concatenation.
     */
    val exploreIdSet: Set<String> = exploreViewIds.map { "$IG_ID_PREFIX$it" }.toHashSet()
    /**
     * Private because exact DM IDs are only consulted through isDmViewId together with the DM
     * prefixes.
     */
    private val dmIdSet: Set<String> = dmViewIds.map { "$IG_ID_PREFIX$it" }.toHashSet()
    val dmInboxIdSet: Set<String> = dmInboxViewIds.map { "$IG_ID_PREFIX$it" }.toHashSet()
    /**
     * Kept as a list, not a set, because prefixes are tested with startsWith one by one rather
     * than hashed.
     */
    private val dmFullPrefixes = dmViewIdPrefixes.map { "$IG_ID_PREFIX$it" }
    /**
     * Prefix list behind isNoCoverViewId; the qualified prefix is needed so that a bare name
     * elsewhere in an ID never matches.
     */
    private val noCoverFullPrefixes = noCoverViewIdPrefixes.map { "$IG_ID_PREFIX$it" }
    val exploreSearchIdSet: Set<String> = exploreSearchViewIds.map { "$IG_ID_PREFIX$it" }.toHashSet()
    val feedPageTitleIdSet: Set<String> = feedPageTitleViewIds.map { "$IG_ID_PREFIX$it" }.toHashSet()
    val feedTopIdSet: Set<String> = feedTopViewIds.map { "$IG_ID_PREFIX$it" }.toHashSet()
    val exploreTabGridIdSet: Set<String> = exploreTabGridViewIds.map { "$IG_ID_PREFIX$it" }.toHashSet()
    /**
     * Prefix list behind isStoryViewId, qualified like the others.
     */
    private val storyFullPrefixes = storyViewIdPrefixes.map { "$IG_ID_PREFIX$it" }

    /**
     * Exact hit or prefix hit: "com.instagram.android:id/direct_thread_header" is not in dmIdSet
     * but starts with the qualified "direct_thread", so it returns true.
     */
    fun isDmViewId(viewId: String): Boolean =
        viewId in dmIdSet || dmFullPrefixes.any { viewId.startsWith(it) }

    /**
     * An ID counts only when it begins with a qualified prefix; an empty prefix list makes this
     * always false.
     */
    fun isNoCoverViewId(viewId: String): Boolean =
        noCoverFullPrefixes.any { viewId.startsWith(it) }

    /**
     * With the fallback prefixes, "com.instagram.android:id/story_viewer_container" returns true
     * and "com.instagram.android:id/clips_viewer" returns false.
     */
    fun isStoryViewId(viewId: String): Boolean =
        storyFullPrefixes.any { viewId.startsWith(it) }

    companion object {
        private const val TAG = "ReelsBlocker"
        private const val FILE_NAME = "detection_rules.json"
        /**
         * Only the first 50 entries of any JSON array are read; the rest are ignored.
         */
        private const val MAX_LIST_ITEMS = 50
        /**
         * Entries longer than 100 characters after trimming are dropped, not truncated.
         */
        private const val MAX_ITEM_LENGTH = 100
        /** Minimum length for prefix matching (avoids "Re" matching "Reels"). */
        private const val MIN_PREFIX_LABEL = 3
        /**
         * An override of 0 bytes or over 65,536 bytes is ignored in favour of the asset.
         */
        const val MAX_FILE_BYTES = 65_536L
        /**
         * Prepended to every view ID from the file, which is why the file stores bare names only.
         */
        const val IG_ID_PREFIX = "com.instagram.android:id/"
        // Maximum bracket nesting allowed in the raw rules text.
        private const val MAX_JSON_DEPTH = 16
        /**
         * View-ID entries must be ASCII letters, digits and underscores, so "clips-viewer" or a
         * full "pkg:id/name" string is rejected.
         */
        private val VIEW_ID_PATTERN = Regex("[A-Za-z0-9_]+")

        /**
         * Never throws: each failure path logs and returns fallback(), so callers always receive a
         * usable rules object.
         */
        fun load(context: Context): DetectionRules {
            val jsonText = try {
                val override = File(context.filesDir, FILE_NAME)
                // exists() is checked first so that a missing file does not reach the asset branch
                // with the "too large" log below; length() alone cannot tell missing from empty.
                if (override.exists() && override.length() in 1..MAX_FILE_BYTES) {
                    override.readText()
                } else {
                    if (override.exists()) Log.e(TAG, "Override rules file empty or too large, using assets")
                    // If the asset is also missing, open throws and the catch below returns
                    // fallback().
                    context.assets.open(FILE_NAME).bufferedReader().use { it.readText() }
                }
            } catch (t: Throwable) {
                Log.e(TAG, "Failed to read detection rules, using built-in fallback", t)
                return fallback()
            }

            // Runs before JSONObject sees the text, so deeply nested or non-plain input never
            // reaches the parser.
            if (!depthOk(jsonText)) {
                Log.e(TAG, "Detection rules nested too deeply, using built-in fallback")
                return fallback()
            }

            // Malformed JSON ends here; missing sections or keys do not, because parseList
            // substitutes defaults for those.
            return try {
                parse(jsonText)
            } catch (t: Throwable) {
                // Only the exception class name is logged, not its message or stack trace.
                Log.e(TAG, "Failed to parse detection rules (${t.javaClass.simpleName}), using built-in fallback")
                fallback()
            }
        }

        /**
         * Validates a rules JSON string and returns the error message to show the
         * user, or null if the file parses cleanly.
         */
        @Throws(JSONException::class)
        fun checkImport(text: String): String? {
            // Blank text, whitespace included, is rejected before any parsing.
            if (text.isBlank()) return "File is empty"
            // Uses the same depth and character screen as load, so an accepted file will not be
            // refused by load for nesting.
            if (!depthOk(text)) return "File is nested too deeply"
            // A parser exception turns into a user message instead of propagating.
            val root = try {
                JSONObject(text)
            } catch (e: Throwable) {
                return "Not valid JSON"
            }
            // At least one known section must be present; a file holding only "dm" passes, while
            // one with only unknown keys fails.
            if (listOf("reels", "explore", "home", "feed", "stories", "dm", "noCover").none { root.has(it) }) {
                return "No reels/explore/home/feed/stories/dm/noCover sections found"
            }
            // Reject Home labels that overlap Reels/Explore labels. The lists are read as the file
            // gives them, since parse swaps overlapping labels for the built-in ones.
            val (home, reels, explore) = tabLabels(root, fallback())
            // Null means acceptable. Unlike parse, which quietly swaps in built-in labels, an
            // import with overlapping tab labels is refused outright.
            return if (tabListsOverlap(home, reels, explore)) {
                "Home labels overlap Reels/Explore labels"
            } else null
        }

        /** Scans raw JSON text, ignoring string contents, for bracket nesting deeper than [MAX_JSON_DEPTH]. */
        private fun depthOk(text: String): Boolean {
            // Nesting level of unclosed brackets outside strings; it must stay between 0 and
            // MAX_JSON_DEPTH throughout.
            var depth = 0
            var inString = false
            // Index is advanced manually so an escape can consume two characters.
            var i = 0
            while (i < text.length) {
                val c = text[i]
                if (inString) {
                    when (c) {
                        '\\' -> i++ // skip the escaped character
                        '"' -> inString = false
                    }
                } else {
                    // Outside a string, only quotes, brackets and the characters rejected below
                    // change the outcome; everything else passes through.
                    when (c) {
                        '"' -> inString = true
                        // Comment markers and single quotes outside a string aren't plain JSON
                        '#', '\'', '/' -> return false
                        '{', '[' -> {
                            // Seventeen nested openers in a row make depth reach 17 and return
                            // false.
                            depth++
                            if (depth > MAX_JSON_DEPTH) return false
                        }
                        '}', ']' -> {
                            depth--
                            // Underflow means more closers than openers — malformed JSON, not deep-but-valid
                            if (depth < 0) return false
                        }
                    }
                }
                i++
            }
            // Unbalanced text with more openers than closers still passes here; JSONObject rejects
            // it afterwards.
            return true
        }

        /**
         * Exact (case-insensitive) match passes, or, for candidates of at least
         * [MIN_PREFIX_LABEL] characters, the description starts with the candidate
         * followed by a comma, space or period.
         */
        fun labelMatches(desc: String, candidate: String): Boolean =
            desc.equals(candidate, ignoreCase = true) ||
            (candidate.length >= MIN_PREFIX_LABEL && (
                desc.startsWith("$candidate,", ignoreCase = true) ||
                desc.startsWith("$candidate ", ignoreCase = true) ||
                desc.startsWith("$candidate.", ignoreCase = true)
            ))

        /** True when any home label matches a reels/explore label (either direction). */
        private fun tabListsOverlap(home: List<String>, reels: List<String>, explore: List<String>): Boolean {
            // Each home label is checked in both directions against every reels and explore label.
            // For example, home "Search" against explore "Search and explore" matches because the
            // longer label starts with "Search ".
            return home.any { h ->
                (reels + explore).any { d -> labelMatches(d, h) || labelMatches(h, d) }
            }
        }

        /**
         * Throws on malformed JSON; load catches that. Each missing or empty list falls back on
         * its own, so a partial file keeps the other defaults.
         */
        private fun parse(json: String): DetectionRules {
            val root = JSONObject(json)
            // A fresh fallback instance is built for each call and used only as a source of
            // defaults.
            val defaults = fallback()
            // Home, Reels and Explore labels are read first so they can be checked as a group
            // before the rest is built.
            val (home, reels, explore) = tabLabels(root, defaults)

            // If Home labels overlap Reels/Explore labels, use the built-in labels for all three tabs.
            val (safeHome, safeReels, safeExplore) =
                if (tabListsOverlap(home, reels, explore)) {
                    Log.e(TAG, "Home tab labels overlap Reels/Explore labels, using built-in tab labels")
                    // All three tab lists revert together, never one alone. The built-in set has
                    // no overlap: "Home" matches neither "Reels" nor any Explore label.
                    Triple(defaults.homeTabDescs, defaults.reelsTabDescs, defaults.exploreTabDescs)
                } else {
                    // No overlap, so the file's labels, or their per-list defaults, are kept as
                    // read.
                    Triple(home, reels, explore)
                }

            // Several Kotlin field names differ from their JSON keys, e.g. feedTopViewIds comes
            // from "topBarViewIds" and feedHeaderViewIds from "postHeaderViewIds"; edits to the
            // file must use the JSON key.
            return DetectionRules(
                reelsViewIds = parseList(root, "reels", "viewIds", viewIdOnly = true, defaults.reelsViewIds),
                reelsTabDescs = safeReels,
                exploreViewIds = parseList(root, "explore", "viewIds", viewIdOnly = true, defaults.exploreViewIds),
                exploreTabDescs = safeExplore,
                homeTabDescs = safeHome,
                dmViewIds = parseList(root, "dm", "viewIds", viewIdOnly = true, defaults.dmViewIds),
                dmViewIdPrefixes = parseList(root, "dm", "viewIdPrefixes", viewIdOnly = true, defaults.dmViewIdPrefixes),
                dmInboxViewIds = parseList(root, "dm", "inboxViewIds", viewIdOnly = true, defaults.dmInboxViewIds),
                noCoverViewIdPrefixes = parseList(root, "noCover", "viewIdPrefixes", viewIdOnly = true, defaults.noCoverViewIdPrefixes),
                exploreSearchViewIds = parseList(root, "explore", "searchViewIds", viewIdOnly = true, defaults.exploreSearchViewIds),
                feedHeaderViewIds = parseList(root, "feed", "postHeaderViewIds", viewIdOnly = true, defaults.feedHeaderViewIds),
                feedHeaderDescs = parseList(root, "feed", "postHeaderDescs", viewIdOnly = false, defaults.feedHeaderDescs),
                sponsoredLabels = parseList(root, "feed", "sponsoredLabels", viewIdOnly = false, defaults.sponsoredLabels),
                suggestedLabels = parseList(root, "feed", "suggestedLabels", viewIdOnly = false, defaults.suggestedLabels),
                followLabels = parseList(root, "feed", "followLabels", viewIdOnly = false, defaults.followLabels),
                caughtUpLabels = parseList(root, "feed", "caughtUpLabels", viewIdOnly = false, defaults.caughtUpLabels),
                feedAdViewIds = parseList(root, "feed", "adViewIds", viewIdOnly = true, defaults.feedAdViewIds),
                feedPageTitleViewIds = parseList(root, "feed", "pageTitleViewIds", viewIdOnly = true, defaults.feedPageTitleViewIds),
                feedPageTitles = parseList(root, "feed", "pageTitles", viewIdOnly = false, defaults.feedPageTitles),
                feedSubtitleViewIds = parseList(root, "feed", "subtitleViewIds", viewIdOnly = true, defaults.feedSubtitleViewIds),
                feedFollowViewIds = parseList(root, "feed", "followViewIds", viewIdOnly = true, defaults.feedFollowViewIds),
                feedTopViewIds = parseList(root, "feed", "topBarViewIds", viewIdOnly = true, defaults.feedTopViewIds),
                exploreTabGridViewIds = parseList(root, "explore", "tabGridViewIds", viewIdOnly = true, defaults.exploreTabGridViewIds),
                storyViewIdPrefixes = parseList(root, "stories", "viewIdPrefixes", viewIdOnly = true, defaults.storyViewIdPrefixes),
                storyAdViewIds = parseList(root, "stories", "adViewIds", viewIdOnly = true, defaults.storyAdViewIds),
                storyAdPhrases = parseList(root, "stories", "adPhrases", viewIdOnly = false, defaults.storyAdPhrases)
            )
        }

        /** The Home, Reels and Explore tab labels as the file gives them, each with its own default. */
        private fun tabLabels(root: JSONObject, defaults: DetectionRules) = Triple(
            parseList(root, "home", "tabDescs", viewIdOnly = false, defaults.homeTabDescs),
            parseList(root, "reels", "selectedTabDescs", viewIdOnly = false, defaults.reelsTabDescs),
            parseList(root, "explore", "selectedTabDescs", viewIdOnly = false, defaults.exploreTabDescs),
        )

        /**
         * Returns default when the section or key is absent or not the expected JSON type, or when
         * nothing survives filtering. For example, an array of 80 entries is cut to 50, "
         * clips_viewer " is trimmed to "clips_viewer", and a view-ID list containing only "bad-id"
         * yields default.
         */
        private fun parseList(
            root: JSONObject,
            section: String,
            key: String,
            viewIdOnly: Boolean,
            default: List<String>
        ): List<String> {
            // optJSONObject returns null for a missing section or a non-object value, so both
            // cases use the default.
            val sectionObj = root.optJSONObject(section) ?: return default
            // A key holding a string instead of an array also lands on the default.
            val array: JSONArray = sectionObj.optJSONArray(key) ?: return default
            // Non-string entries become their optString form and then face the same length and
            // pattern filters.
            val parsed = (0 until minOf(array.length(), MAX_LIST_ITEMS))
                .map { array.optString(it, "").trim() }
                .filter { it.isNotEmpty() && it.length <= MAX_ITEM_LENGTH }
                .filter { !viewIdOnly || VIEW_ID_PATTERN.matches(it) }
            // Never let a partial/garbage list disable blocking entirely
            return parsed.ifEmpty { default }
        }

        /**
         * Built-in last-resort lists. They are used whole when load fails, and list by list as
         * parse defaults.
         */
        private fun fallback(): DetectionRules {
            val reelsViewIds = listOf("clips_viewer_view_pager", "clips_video_container")
            val reelsTabDescs = listOf("Reels")
            val exploreViewIds = listOf("explore_grid")
            val exploreTabDescs = listOf("Search and explore", "Explore", "Search")
            val homeTabDescs = listOf("Home")

            val dmViewIds = listOf(
                "row_thread_composer_edittext",
                "row_thread_composer_container",
                "direct_thread_fragment_container"
            )
            // These prefixes already cover every exact ID above, so the exact set only adds to
            // what isDmViewId matches if the file changes one list.
            val dmViewIdPrefixes = listOf("row_thread_composer", "direct_thread")
            val dmInboxViewIds = listOf("inbox_refreshable_thread_list_recyclerview")

            // The first three entries equal storyViewIdPrefixes, so story viewers also satisfy
            // isNoCoverViewId.
            val noCoverViewIdPrefixes = listOf(
                "reel_viewer_root",
                "story_viewer",
                "stories_viewer",
                "video_call",
                "rtc_call",
                "clips_viewer"
            )

            val exploreSearchViewIds = listOf(
                "action_bar_search_edit_text",
                "action_bar_search_hints_text_layout",
                "search_edit_text"
            )

            val feedHeaderViewIds = listOf("row_feed_profile_header", "row_feed_photo_profile_header")
            val feedHeaderDescs = listOf("More options", "More actions")
            // Two-character labels such as "Ad" only ever match exactly in labelMatches, because
            // prefix matching needs MIN_PREFIX_LABEL characters.
            val sponsoredLabels = listOf("Sponsored", "Ad")
            val suggestedLabels = listOf("Suggested")
            val followLabels = listOf("Follow")
            // Lower-case entries still match capitalised text, since labelMatches ignores case.
            val caughtUpLabels = listOf("all caught up", "completely caught up")
            val feedAdViewIds = listOf("cta_container")
            val feedFollowViewIds = listOf("inline_follow_button")
            val feedSubtitleViewIds = listOf("secondary_label")
            val feedPageTitleViewIds = listOf("action_bar_title")
            val feedPageTitles = listOf("Following", "Favorites")
            val feedTopViewIds = listOf(
                "action_bar_LinearLayout",
                "main_feed_action_bar",
                "overlay_stories_tray_container",
                "action_bar_container"
            )
            // Fallback grid ID for the Explore tab.
            val exploreTabGridViewIds = listOf("recycler_view")
            val storyViewIdPrefixes = listOf("reel_viewer_root", "story_viewer", "stories_viewer")
            val storyAdViewIds = listOf(
                "reel_item_sponsored_label_footer_pill",
                "sponsored_message_composer_container"
            )
            val storyAdPhrases = listOf("sponsored story")

            // Named arguments keep this call independent of the constructor's parameter order.
            return DetectionRules(
                reelsViewIds = reelsViewIds,
                reelsTabDescs = reelsTabDescs,
                exploreViewIds = exploreViewIds,
                exploreTabDescs = exploreTabDescs,
                homeTabDescs = homeTabDescs,
                dmViewIds = dmViewIds,
                dmViewIdPrefixes = dmViewIdPrefixes,
                dmInboxViewIds = dmInboxViewIds,
                noCoverViewIdPrefixes = noCoverViewIdPrefixes,
                exploreSearchViewIds = exploreSearchViewIds,
                feedHeaderViewIds = feedHeaderViewIds,
                feedHeaderDescs = feedHeaderDescs,
                sponsoredLabels = sponsoredLabels,
                suggestedLabels = suggestedLabels,
                followLabels = followLabels,
                caughtUpLabels = caughtUpLabels,
                feedAdViewIds = feedAdViewIds,
                feedPageTitleViewIds = feedPageTitleViewIds,
                feedPageTitles = feedPageTitles,
                feedSubtitleViewIds = feedSubtitleViewIds,
                feedFollowViewIds = feedFollowViewIds,
                feedTopViewIds = feedTopViewIds,
                exploreTabGridViewIds = exploreTabGridViewIds,
                storyViewIdPrefixes = storyViewIdPrefixes,
                storyAdViewIds = storyAdViewIds,
                storyAdPhrases = storyAdPhrases
            )
        }
    }
}
