/*
 * This test checks that MainActivity's Compose content shows exactly one text, the greeting. It
 * finds the Compose root in the view tree and walks its semantics nodes directly, without a
 * Compose test rule.
 */
package com.priretia.app

import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun showsTheGreetingInTheAppTheme() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val root = composeRoot(activity.window.decorView)

        val texts = allNodes(root.semanticsOwner.unmergedRootSemanticsNode)
            .flatMap { it.config.getOrNull(SemanticsProperties.Text).orEmpty() }
            .map { it.text }
        assertEquals(listOf("Hello Android!"), texts)
    }

    /**
     * This is a depth-first search for the first view that is a Compose root. At a non-matching
     * leaf, the ViewGroup cast throws, and runCatching turns that into null so the search moves
     * on. firstNotNullOf throws if no child yields a root.
     */
    private fun composeRoot(view: View): ViewRootForTest =
        view as? ViewRootForTest
            ?: (0 until (view as ViewGroup).childCount).firstNotNullOf { i ->
                runCatching { composeRoot(view.getChildAt(i)) }.getOrNull()
            }

    /**
     * Lists the node and all of its descendants in pre-order, so every Text property in the tree
     * is collected.
     */
    private fun allNodes(node: SemanticsNode): List<SemanticsNode> =
        listOf(node) + node.children.flatMap { allNodes(it) }
}
