/*
 * Checks HelpActivity's topic list and one topic's numbered steps by walking the decor view tree
 * and reading the text of every TextView. Pressing back from a topic must return to the list
 * without finishing the activity.
 */
package com.quabevel.rptt

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HelpActivityTest {

    /**
     * Depth-first with the parent before its children, so the returned list includes v itself.
     */
    private fun views(v: View): List<View> =
        listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()

    private fun texts(v: View) = views(v).filterIsInstance<TextView>().map { it.text.toString() }

    @Test
    fun listsTheShippedTopicsAndOpensOneIntoItsSteps() {
        val help = Robolectric.buildActivity(HelpActivity::class.java).setup().get()
        val root = help.window.decorView
        assertTrue(texts(root).containsAll(listOf("HELP", "Talk to your channel", "Send an SOS")))

        views(root).first { it.contentDescription?.startsWith("Send an SOS.") == true }.performClick()
        val steps = texts(root)
        assertTrue(steps.containsAll(listOf("SEND AN SOS", "1", "Hold the SOS button for two seconds.", "3")))
        assertTrue("Turn on location so your team can find you." in steps)

        // Back from a topic returns to the list rather than closing the screen.
        @Suppress("DEPRECATION") help.onBackPressed()
        // first throws when no "HELP" text is left, so this fails unless the list is back on
        // screen.
        assertEquals("HELP", texts(root).first { it == "HELP" })
        assertTrue("Work: tasks, forms and rounds" in texts(root))
        assertTrue(!help.isFinishing)
    }
}
