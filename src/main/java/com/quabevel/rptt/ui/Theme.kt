/*
 * Holds the app's fixed ARGB color palette and two display typefaces. init swaps the typefaces for
 * bundled fonts once, and readers such as TalkButton's onDraw pick up the change the next time
 * they draw.
 */
package com.quabevel.rptt.ui

import android.content.Context
import android.graphics.Typeface
import android.util.Log
import com.quabevel.rptt.R

/**
 * Palette + font handles for the app's design language.
 */
object Theme {

    val bg = 0xFF0E1820.toInt()
    val surface = 0xFF17242E.toInt()
    val surfaceRaised = 0xFF1D2C37.toInt()
    val line = 0xFF2B3A45.toInt()
    val lineStrong = 0xFF6F818D.toInt()
    val text = 0xFFEEF2F4.toInt()
    val textMuted = 0xFFA9B6BF.toInt()
    val red = 0xFFD50000.toInt()
    val redText = 0xFFFF6B6B.toInt()
    val redTint = 0xFF3A1416.toInt()
    val rx = 0xFF4CC3E0.toInt()
    val rxTint = 0xFF142A33.toInt()
    val amber = 0xFFF2B441.toInt()

    /**
     * Both typefaces start as the system condensed bold face until init succeeds.
     */
    var displayBold: Typeface = Typeface.create("sans-serif-condensed", Typeface.BOLD)
        private set
    var displaySemi: Typeface = Typeface.create("sans-serif-condensed", Typeface.BOLD)
        private set

    private var inited = false

    /** Loads Barlow Condensed from res/font once; keeps the system condensed font if that fails. */
    fun init(ctx: Context) {
        if (inited) return
        // The flag is set before loading, so a failed load is not retried.
        inited = true
        try {
            val bold = ctx.resources.getFont(R.font.barlow_condensed_bold)
            val semi = ctx.resources.getFont(R.font.barlow_condensed_semibold)
            // The fields are assigned only after both fonts have loaded, so the two are replaced
            // together or not at all.
            displayBold = bold
            displaySemi = semi
        } catch (e: Exception) {
            Log.w("Theme", "Barlow Condensed not available, using the system condensed font: ${e.message}")
        }
    }
}
