/*
 * Builds the on-phone dialogs for forms and guard tours from host.state and passes what the user
 * enters or scans to host.service. pickForm lists the forms, or opens the only one directly, and
 * hands the choice to fillForm. fillForm builds one Answer per field, checks required fields when
 * Send is pressed, and submits a map of field id to value. guardTour shows each tour's round
 * window and checkpoint list, then hands scanning to QrScanActivity or to host.readNfcTag, whose
 * code goes to service.tourScan. Each flow declares its dialog variable before the buttons so
 * their click handlers can dismiss the dialog that show() assigns.
 */
package com.quabevel.rptt.ui

import android.app.Activity
import android.app.Dialog
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.FrameLayout
import android.widget.ScrollView
import com.quabevel.rptt.FormDef
import com.quabevel.rptt.FormField
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The flows that run on the field phone itself: filling in a form, and reading the guard-tour
 * rounds assigned to you and scanning a checkpoint by QR code or NFC tag.
 */
class OpsFlows(private val host: Host) {
    private val ctx: Activity get() = host.activity
    /**
     * Turns epoch millis into 24-hour hours and minutes in the default locale, and is used only
     * for the round window line.
     */
    private val timeFormat = SimpleDateFormat("HH:mm", Locale.getDefault())

    /** Pick which of your organization's forms to fill in, then open it. */
    fun pickForm() {
        val forms = host.state.forms
        if (forms.isEmpty()) {
            host.toast("Your organization has no forms yet")
            return
        }
        // With a single form the picker would be pointless, so that form opens directly.
        if (forms.size == 1) {
            fillForm(forms.first())
            return
        }
        val pick = linear(ctx, true)
        // This is declared before the rows so each click handler can close the sheet; show()
        // assigns it before any row can be tapped.
        var sheet: Dialog? = null
        forms.forEach { f ->
            val row = tv(ctx, f.name, 17f, Theme.text).apply {
                gravity = Gravity.CENTER_VERTICAL
                minHeight = dp(ctx, 52)
                background = ripple(shape(ctx, 0))
                setOnClickListener {
                    sheet?.dismiss()
                    fillForm(f)
                }
            }
            pick.addView(row, lp(MATCH_PARENT, WRAP_CONTENT))
        }
        sheet = AirDialog(ctx)
            .title("Fill in a form")
            .view(pick)
            .negative("Close")
            .show()
    }

    /**
     * Answer every question on a form and send it up. Only blank required fields are checked
     * here before sending.
     */
    fun fillForm(form: FormDef) {
        // Without a service there is nowhere to send answers, so no dialog is built and only a
        // toast appears.
        val service = host.service ?: return host.toast("Not ready yet")
        val body = linear(ctx, true)
        if (form.intro.isNotBlank()) {
            body.addView(
                tv(ctx, form.intro, 14f, Theme.textMuted),
                m(lp(MATCH_PARENT, WRAP_CONTENT), 0, 0, 0, dp(ctx, 8)),
            )
        }

        // Each question renders a different way, so each one reads its answer back differently.
        // That keeps "how a question looks" and "how a value is collected" apart.
        val answers = LinkedHashMap<FormField, Answer>()

        // A LinkedHashMap keeps fields in form order, so the required check below reports the
        // first missing field as it appears on the form.
        form.fields.forEach { field ->
            body.addView(
                label(ctx, field.label + if (field.required) " *" else ""),
                m(lp(MATCH_PARENT, WRAP_CONTENT), 0, dp(ctx, 10), 0, dp(ctx, 4)),
            )
            val answer = answerFor(ctx, field)
            answers[field] = answer
            body.addView(answer.view, lp(MATCH_PARENT, WRAP_CONTENT))
        }

        // The error line stays hidden until a Send fails, so it takes no space on a fresh form.
        val err = tv(ctx, "", 14f, Theme.redText).apply { visibility = View.GONE }
        body.addView(err, m(lp(MATCH_PARENT, WRAP_CONTENT), 0, dp(ctx, 10), 0, 0))

        var sheet: Dialog? = null
        body.addView(
            button(ctx, "Send", BtnStyle.PRIMARY) {
                // Blank text and unparsable numbers read as null, and an unticked "check" reads as
                // false; both count as missing when the field is required. A "yesno" toggle always
                // yields a Boolean, so it never blocks sending.
                val missing = answers.entries.firstOrNull {
                    val v = it.value.value()
                    it.key.required && (v == null || (it.key.type == "check" && v == false))
                }
                if (missing != null) {
                    err.text = "“${missing.key.label}” is required."
                    err.visibility = View.VISIBLE
                    // Returning here leaves the dialog open, so the user can fill the field and
                    // press Send again.
                    return@button
                }
                // Values are keyed by field id and can be null for blank optional fields;
                // host.state.activeHex is sent alongside the form.
                service.submitForm(form, host.state.activeHex, answers.entries.associate { it.key.id to it.value.value() })
                sheet?.dismiss()
                // The toast only confirms the hand-off, because no result from submitForm is read
                // here.
                host.toast("Sending…")
            },
            m(lp(MATCH_PARENT, dp(ctx, 52)), 0, dp(ctx, 14), 0, 0),
        )

        val scroll = ScrollView(ctx).apply { addView(body, FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)) }
        sheet = AirDialog(ctx).title(form.name).view(scroll).keyboard(true).negative("Cancel").show()
    }

    /**
     * Show the tours assigned to you with their current or next round and their checkpoints,
     * and offer to scan a checkpoint by QR code or, where the phone has it, by NFC tag.
     */
    fun guardTour() {
        val service = host.service ?: return host.toast("Not ready yet")
        val st = host.state

        val body = linear(ctx, true)
        // One timestamp is used for every tour, so all windows are judged against the same moment.
        val now = System.currentTimeMillis()
        st.tours.forEach { tour ->
            body.addView(
                tv(ctx, up(tour.name), 22f, Theme.text, true),
                m(lp(MATCH_PARENT, WRAP_CONTENT), 0, dp(ctx, 8), 0, 0),
            )
            // Rounds are start and end millis with both ends inclusive. With rounds 09:00–10:00
            // and 12:00–13:00 at 11:00, no round is active, next is the first later start in list
            // order, and the line reads "Next round 12:00".
            val active = tour.rounds.firstOrNull { now in it.first..it.second }
            val next = tour.rounds.firstOrNull { it.first > now }
            val window = when {
                active != null -> "Round in progress, until ${timeFormat.format(Date(active.second))}"
                next != null -> "Next round ${timeFormat.format(Date(next.first))}"
                else -> "No round scheduled soon"
            }
            body.addView(
                tv(ctx, window, 14f, if (active != null) Theme.amber else Theme.textMuted),
                lp(MATCH_PARENT, WRAP_CONTENT),
            )
            // Ordered tours number their checkpoints from 1, and unordered tours get bullets.
            val steps = tour.checkpoints.mapIndexed { i, cp -> (if (tour.ordered) "${i + 1}. " else "• ") + cp }
            body.addView(
                tv(ctx, steps.joinToString("\n"), 15f, Theme.text),
                m(lp(MATCH_PARENT, WRAP_CONTENT), 0, dp(ctx, 6), 0, 0),
            )
        }
        // With no tours the loop adds nothing, so this message explains the empty sheet above the
        // scan buttons.
        if (st.tours.isEmpty()) {
            body.addView(
                tv(ctx, "No guard tours are assigned to you.", 15f, Theme.textMuted),
                lp(MATCH_PARENT, WRAP_CONTENT),
            )
        }

        var sheet: Dialog? = null
        body.addView(
            button(ctx, "Scan QR checkpoint", BtnStyle.PRIMARY) {
                sheet?.dismiss()
                // The sheet closes before the scanner starts, and from then on the scanner handles
                // the checkpoint.
                QrScanActivity.launch(ctx)
            },
            m(lp(MATCH_PARENT, dp(ctx, 52)), 0, dp(ctx, 16), 0, 0),
        )
        if (host.nfcAvailable()) {
            // The code read off the tag is sent as the scanned checkpoint.
            body.addView(
                button(ctx, "Tap NFC tag", BtnStyle.OUTLINE) {
                    sheet?.dismiss()
                    host.toast("Hold the phone against the tag")
                    // The sheet is already closed when the tag is read, so the callback uses the
                    // service captured when the sheet was built.
                    host.readNfcTag { code -> service.tourScan(code) }
                },
                m(lp(MATCH_PARENT, dp(ctx, 52)), 0, dp(ctx, 8), 0, 0),
            )
        }

        val scroll = ScrollView(ctx).apply { addView(body, FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)) }
        sheet = AirDialog(ctx).title("Guard tour").view(scroll).negative("Close").show()
    }
}
