package com.quabevel.rptt

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.robolectric.Shadows.shadowOf

/** Waiting for the app, and reading and tapping what is on screen, for the tests and the AppStart launcher. */
object Screens {
    fun views(v: View): Sequence<View> =
        sequenceOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).asSequence().flatMap { views(g.getChildAt(it)) } } ?: emptySequence())

    fun shown(v: View): Boolean = v.visibility == View.VISIBLE && (v.parent as? View)?.let { shown(it) } ?: true

    /** The texts on screen, in layout order. */
    fun texts(root: View): List<String> =
        views(root).filterIsInstance<TextView>().filter { shown(it) }.map { it.text.toString().trim() }.filter { it.isNotEmpty() }.toList()

    fun text(root: View, t: String): TextView? =
        views(root).filterIsInstance<TextView>().firstOrNull { it.text.toString().equals(t, true) && shown(it) }

    /** Taps the text [t] where a finger would: its nearest view that takes clicks. */
    fun click(root: View, t: String) {
        var v: View = text(root, t) ?: throw AssertionError("no \"$t\" on screen")
        while (!v.hasOnClickListeners()) v = v.parent as View
        v.performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Idles the main looper until [cond] holds, for at most 15 s. */
    fun await(what: String, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    /** Runs a call that answers through a callback and returns the answer. */
    fun <T> answer(call: ((T) -> Unit) -> Unit): T {
        val box = ArrayList<T>()
        call { box += it }
        await("an answer") { box.isNotEmpty() }
        return box[0]
    }
}
