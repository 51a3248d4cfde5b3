/*
 * Maps a field's type to an Answer that pairs the widget shown with a value() that reads it back.
 * "yesno" and "check" become toggles, "choice" becomes a segmented picker, and every other type
 * becomes a text field: "date" and "time" get format hints, "number" gets numeric input and "long"
 * gets three lines. fillForm treats a null from value() as unanswered.
 */
package com.quabevel.rptt.ui

import android.content.Context
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.EditText
import android.widget.LinearLayout
import com.quabevel.rptt.FormField

/** How one field of one type turns into a widget, and how its value is read back out. */
fun answerFor(ctx: Context, f: FormField): Answer = when (f.type) {
    "yesno", "check" -> {
        // Yes/no and "done" questions are both on/off toggles.
        object : Answer {
            val sw = ToggleSwitch(ctx)
            override val view: View = linear(ctx, false).apply {
                gravity = Gravity.CENTER_VERTICAL
                minimumHeight = dp(ctx, 52)
                addView(
                    tv(ctx, if (f.type == "check") "Done" else "Yes", 15f, Theme.textMuted),
                    LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f),
                )
                addView(sw, lp(WRAP_CONTENT, WRAP_CONTENT))
                // Tapping anywhere on the row flips the toggle, not just the switch itself.
                setOnClickListener { sw.checked = !sw.checked }
                sw.setOnClickListener { sw.checked = !sw.checked }
            }
            override fun value(): Any = sw.checked
        }
    }

    "choice" -> object : Answer {
        // A choice starts on the first option, so it is null only when the field has no options.
        var picked: String? = f.options.firstOrNull()
        // Only the first six options are shown; take keeps their order, so the tapped index points
        // to the same entry in the full list.
        val seg = Segmented(ctx, f.options.take(6)) { picked = f.options[it] }
        override val view: View = seg
        override fun value(): Any? = picked
    }

    else -> object : Answer {
        val input = inputField(ctx, if (f.type == "date") "YYYY-MM-DD" else if (f.type == "time") "HH:MM" else "", f.type == "long")
        override val view: View = input
        override fun value(): Any? {
            val raw = input.text.toString().trim()
            if (raw.isEmpty()) return null
            // A number that doesn't parse, such as "1,5", gives null and so counts as unanswered.
            return if (f.type == "number") raw.toDoubleOrNull() else raw
        }
    }.also {
        // The cast depends on inputField returning an EditText, which is the view this branch
        // exposes.
        if (f.type == "number") (it.view as EditText).inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_SIGNED or InputType.TYPE_NUMBER_FLAG_DECIMAL
        if (f.type == "long") (it.view as EditText).minLines = 3
    }
}
