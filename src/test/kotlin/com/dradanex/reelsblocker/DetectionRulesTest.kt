package com.dradanex.reelsblocker

import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class DetectionRulesTest {

    private val app = RuntimeEnvironment.getApplication()
    private val override = File(app.filesDir, "detection_rules.json")

    private fun errors() = ShadowLog.getLogsForTag("ReelsBlocker").map { it.msg }

    @Test
    fun overrideFileWinsOverTheAssetWhichWinsOverTheFallback() {
        assertEquals(listOf("clips_viewer_view_pager", "clips_video_container"), DetectionRules.load(app).reelsViewIds)
        assertTrue(errors().isEmpty())

        override.writeText("""{"reels": {"viewIds": ["my_reels"]}}""")
        assertEquals(listOf("my_reels"), DetectionRules.load(app).reelsViewIds)

        override.writeText("")
        assertEquals(listOf("explore_grid"), DetectionRules.load(app).exploreViewIds)
        assertTrue(errors().contains("Override rules file empty or too large, using assets"))

        override.writeText("[".repeat(17) + "]".repeat(17))
        assertEquals(listOf("Reels"), DetectionRules.load(app).reelsTabDescs)
        assertTrue(errors().contains("Detection rules nested too deeply, using built-in fallback"))

        override.writeText("""{"reels": ["not an object"""")
        assertEquals(listOf("Home"), DetectionRules.load(app).homeTabDescs)
        assertTrue(errors().contains("Failed to parse detection rules (JSONException), using built-in fallback"))
    }

    @Test
    fun aBadKeyFallsBackAloneAndOverlappingTabLabelsAreRefused() {
        override.writeText(
            """{"reels": {"viewIds": ["ok_id", "com.instagram.android:id/full", " "], "selectedTabDescs": ["Clips"]},
               "explore": {"viewIds": ["bad id"]}, "feed": {"sponsoredLabels": "Sponsored"}}""",
        )
        val rules = DetectionRules.load(app)
        assertEquals(listOf("ok_id"), rules.reelsViewIds)
        assertEquals(listOf("Clips"), rules.reelsTabDescs)
        assertEquals(listOf("explore_grid"), rules.exploreViewIds)
        assertEquals(listOf("Sponsored", "Ad"), rules.sponsoredLabels)

        val overlap = """{"home": {"tabDescs": ["Search"]}, "reels": {"selectedTabDescs": ["Clips"]}}"""
        override.writeText(overlap)
        val safe = DetectionRules.load(app)
        assertEquals(listOf("Home"), safe.homeTabDescs)
        assertEquals(listOf("Reels"), safe.reelsTabDescs)
        assertEquals("Home labels overlap Reels/Explore labels", DetectionRules.checkImport(overlap))
        assertEquals("No reels/explore/home/feed/stories/dm/noCover sections found", DetectionRules.checkImport("{}"))
        assertEquals("File is nested too deeply", DetectionRules.checkImport("{\"a\": // x\n1}"))
        assertNull(DetectionRules.checkImport("""{"reels": {}}"""))
    }

    @Test
    fun labelsMatchWholeOrAsAPrefixOfThreeOrMoreLetters() {
        assertTrue(DetectionRules.labelMatches("Reels, tab 3 of 5", "Reels"))
        assertTrue(DetectionRules.labelMatches("ad", "Ad"))
        assertFalse(DetectionRules.labelMatches("Ad, tap to learn more", "Ad"))
        assertFalse(DetectionRules.labelMatches("Reelsy", "Reels"))
    }
}
