/*
 * Builds and shows a custom dialog. Chained setters each return the builder and record a title,
 * message, custom view, buttons, cancelability and a keyboard flag. show() reads that state,
 * stacks the title, message and scrollable content in a vertical box, adds a row of buttons, and
 * returns the displayed Dialog. Setters must be called before show(). Any button tap dismisses the
 * dialog before its callback runs.
 */
package com.quabevel.rptt.ui

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

/** Dialog builder */
class AirDialog(private val ctx: Context) {
    /**
     * The primary flag only picks the text colour. A null onClick gives a button that just
     * dismisses.
     */
    private class Btn(val label: String, val primary: Boolean, val onClick: (() -> Unit)?)

    private var titleText: String? = null
    private var msg: String? = null
    private var content: View? = null
    /**
     * Buttons drawn left to right after the spacer: negatives are inserted at index 0, positives
     * are appended. For example, positive("OK") then negative() gives [Cancel, OK], and a second
     * negative lands to the left of the first.
     */
    private val right = ArrayList<Btn>()
    /**
     * At most one left-aligned button; each neutral() call replaces the previous one.
     */
    private var left: Btn? = null
    private var cancelable = true
    private var keyboard = false

    fun title(t: String) = apply { titleText = t }
    fun message(m: String) = apply { msg = m }
    fun view(v: View) = apply { content = v }
    fun cancelable(c: Boolean) = apply { cancelable = c }
    fun keyboard(k: Boolean) = apply { keyboard = k }

    fun positive(label: String, onClick: () -> Unit) = apply { right.add(Btn(label, true, onClick)) }
    /**
     * Defaults to "Cancel" with no action, so the button only closes the dialog.
     */
    fun negative(label: String = "Cancel", onClick: (() -> Unit)? = null) =
        apply { right.add(0, Btn(label, false, onClick)) }
    fun neutral(label: String, onClick: () -> Unit) = apply { left = Btn(label, false, onClick) }

    fun show(): Dialog {
        val dlg = Dialog(ctx)
        // The platform title bar is removed because the title is drawn inside the box.
        dlg.requestWindowFeature(Window.FEATURE_NO_TITLE)

        val box = linear(ctx, vertical = true).apply {
            background = shape(ctx, Theme.surface, 4f, Theme.line, 1f)
            setPadding(dp(ctx, 20), dp(ctx, 18), dp(ctx, 20), dp(ctx, 10))
        }
        titleText?.let {
            box.addView(tv(ctx, up(it), 28f, Theme.text, bold = true),
                lp(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT).m(0, 0, 0, dp(ctx, 8)))
        }
        msg?.let {
            val body = tv(ctx, it, 15f, Theme.textMuted)
            body.setLineSpacing(0f, 1.1f)
            box.addView(body, lp(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT).m(0, 0, 0, dp(ctx, 12)))
        }
        // Wrapped in a ScrollView so tall content scrolls rather than pushing the button row out
        // of view.
        content?.let {
            val sv = ScrollView(ctx)
            sv.addView(it, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            box.addView(sv, lp(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
        }

        val row = linear(ctx, vertical = false).apply {
            gravity = Gravity.CENTER_VERTICAL
        }
        left?.let { b ->
            row.addView(dialogButton(b, dlg), lp(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT))
        }
        // A filler pushes the right-hand buttons to the right
        row.addView(View(ctx), LinearLayout.LayoutParams(0, 1, 1f))
        // Added after the weighted spacer, so these buttons sit against the right edge.
        for (b in right) {
            row.addView(dialogButton(b, dlg), lp(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT))
        }
        box.addView(row, lp(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT).m(0, dp(ctx, 8), 0, 0))

        dlg.setContentView(box)
        dlg.setCancelable(cancelable)
        // A transparent window background leaves only the box's own rounded background visible.
        dlg.window?.setBackgroundDrawable(android.graphics.drawable.ColorDrawable(Color.TRANSPARENT))
        // Both branches resize the window for the keyboard; the flag only decides whether the
        // keyboard opens with the dialog.
        if (keyboard) {
            dlg.window?.setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE or WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        } else {
            dlg.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        }
        dlg.show()
        // The size is set after show() at 92% of screen width, e.g. 1080 px wide gives 993 px
        // (993.6 truncated).
        dlg.window?.setLayout((ctx.resources.displayMetrics.widthPixels * 0.92f).toInt(),
            WindowManager.LayoutParams.WRAP_CONTENT)
        return dlg
    }

    /**
     * Dismisses first, then runs the callback. Primary buttons get the red text colour, others the
     * muted one.
     */
    private fun dialogButton(b: Btn, d: Dialog): TextView =
        button(ctx, b.label, BtnStyle.TEXT) {
            d.dismiss(); b.onClick?.invoke()
        }.apply {
            setTextColor(if (b.primary) Theme.redText else Theme.textMuted)
        }
}
