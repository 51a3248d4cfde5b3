/*
 * Holds small SOS helpers for the UI: a hold-to-send SOS button wired to the service, and a
 * formatter for a location's coordinates.
 */
package com.quabevel.rptt.ui

import uniffi.ptt_ffi.FfiLocation
import java.util.Locale

/**
 * The SOS control: hold it for 2 seconds to trigger an SOS. A tap shows
 * a hint instead.
 */
internal fun sosButton(host: Host): HoldButton {
    val btn = HoldButton(
        host.activity,
        "SOS",
        2000L,
        Theme.redTint,
        Theme.red,
        // Translucent red.
        0x66D50000,
        Theme.redText,
        true,
        22f,
        { host.service?.sosTrigger() },
        { host.toast("Keep holding for 2 seconds to send an SOS") },
    )
    // Accessibility services read this in place of the visible label.
    btn.contentDescription = "SOS, hold for 2 seconds"
    return btn
}

/** 5-decimal coordinate pair plus the accuracy radius, as
 *  "lat, lon ± meters". */
internal fun coords(loc: FfiLocation): String {
    val lat = loc.latE7 / 1e7
    val lon = loc.lonE7 / 1e7
    // Locale.US keeps the decimal separator a dot. For example, latE7 515000000, lonE7 -1234567
    // and accM 12 give "51.50000, -0.12346 ± 12 m".
    return "%.5f, %.5f".format(Locale.US, lat, lon) + " \u00B1 ${loc.accM} m"
}
