/*
 * Holds the title, subtitle, status row and sent flag that render shows.
 */
package com.quabevel.rptt.ui

data class SosStatusText(val title: String, val sub: String, val row: String, val sent: Boolean)
