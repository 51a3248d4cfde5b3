/*
 * The other call forms of Kit's helpers that the screens and activities use: function forms of
 * Kit's extensions (dp(ctx, n), m(params, l, t, r, b), setIfChanged(view, s) ...), and factories
 * called from inside an Activity, which is itself the Context. Each one hands on to Kit.
 */
package com.quabevel.rptt.ui

import android.content.Context
import android.graphics.Color
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

fun dp(ctx: Context, v: Int): Int = ctx.dp(v)
fun dpf(ctx: Context, v: Float): Float = ctx.dpf(v)
fun String.up(): String = up(this)
fun m(params: LinearLayout.LayoutParams, l: Int = 0, t: Int = 0, r: Int = 0, b: Int = 0) = params.m(l, t, r, b)
fun setIfChanged(view: TextView, s: CharSequence) = view.setIfChanged(s)
fun setVisible(view: View, v: Boolean) = view.setVisible(v)
fun showCount(badge: TextView, count: Int) = badge.showCount(count)

fun Context.linear(vertical: Boolean) = linear(this, vertical)
fun Context.tv(text: CharSequence, sp: Float, color: Int = Theme.text, bold: Boolean = false) =
    tv(this, text, sp, color, bold = bold)
fun Context.label(text: String) = label(this, text)
fun Context.button(text: String, style: BtnStyle, onClick: () -> Unit) = button(this, text, style, onClick)
fun Context.shape(fill: Int, rDp: Float = 4f, strokeColor: Int = Color.TRANSPARENT, strokeDp: Float = 0f) =
    shape(this, fill, rDp, strokeColor, strokeDp)
fun Context.icon(res: Int, tint: Int, sizeDp: Int) = icon(this, res, tint, sizeDp)
fun Context.inputField(hint: String, multiline: Boolean = false) = inputField(this, hint, multiline)
fun Context.roundIconButton(
    res: Int, size: Int = 48, fill: Int = Theme.surfaceRaised, tint: Int = Theme.text,
    contentDescription: String? = null, onClick: () -> Unit,
) = roundIconButton(this, res, size, fill, tint, contentDescription, onClick)
