/*
 * Robolectric shadow for AccessibilityNodeInfo that answers the two node searches by walking the
 * node's subtree breadth first, starting with the node itself. The id search compares
 * viewIdResourceName exactly. The text search keeps nodes whose text or content description
 * contains the given text, ignoring case.
 */
package com.dradanex.reelsblocker

import android.view.accessibility.AccessibilityNodeInfo
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowAccessibilityNodeInfo

/**
 * The host's side of the node searches that Robolectric leaves out: finds the nodes below a node
 * by view id, or by text or description containing the given text, ignoring case, as Android does.
 */
@Implements(AccessibilityNodeInfo::class)
class SearchableNode : ShadowAccessibilityNodeInfo() {

    @field:RealObject
    private lateinit var node: AccessibilityNodeInfo

    @Implementation
    protected fun findAccessibilityNodeInfosByViewId(id: String): List<AccessibilityNodeInfo> =
        subtree().filter { it.viewIdResourceName == id }

    @Implementation
    protected fun findAccessibilityNodeInfosByText(text: String): List<AccessibilityNodeInfo> =
        subtree().filter { n -> listOfNotNull(n.text, n.contentDescription).any { it.contains(text, true) } }

    private fun subtree(): List<AccessibilityNodeInfo> {
        val found = mutableListOf(node)
        var i = 0
        while (i < found.size) {
            val n = found[i++]
            // Null children are skipped, so the walk never adds null.
            for (c in 0 until n.childCount) n.getChild(c)?.let(found::add)
        }
        return found
    }
}
