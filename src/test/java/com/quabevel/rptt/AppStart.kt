package com.quabevel.rptt

import android.content.ComponentName
import android.graphics.Bitmap
import android.graphics.Canvas
import android.widget.EditText
import com.quabevel.rptt.Screens.await
import com.quabevel.rptt.Screens.click
import com.quabevel.rptt.Screens.texts
import com.quabevel.rptt.Screens.views
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import uniffi.ptt_ffi.FfiRelayStatus

/**
 * The start's launcher (README "Start"): Robolectric as the app's host, on a phone-sized screen.
 * It does what Android would: points the relay setting at the server stand-in given as
 * -Drptt.relay, creates PttService for MainActivity's bind and launches MainActivity. Then, like a
 * user, it makes a channel from Welcome and opens each tab, printing the texts on screen and
 * writing target/start-<screen>.png. Its name ends in neither Test nor Tests, so `mvn test` leaves
 * it out; the start runs it with -Dtest=AppStart.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-hdpi")
class AppStart {
    @Test
    fun start() {
        val relay = requireNotNull(System.getProperty("rptt.relay")) { "give the stand-in server's relay URL as -Drptt.relay" }
        val app = RuntimeEnvironment.getApplication()
        Prefs(app).relayUrl = relay
        val service = Robolectric.buildService(PttService::class.java).create().get()
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, PttService::class.java), service.onBind(null))
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val root = activity.window.decorView
        await("the relay at $relay") { service.uiState.relayStatus == FfiRelayStatus.READY }
        println("AIR PTT is up; relay $relay ${service.uiState.relayStatus}")

        fun show(screen: String) {
            println("\n== $screen ==\n" + texts(root).joinToString("\n"))
            val bmp = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bmp))
            File("target/start-${screen.lowercase()}.png").outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        show("Welcome")
        click(root, "New channel")
        ShadowDialog.getLatestDialog().window!!.decorView.let { d ->
            views(d).filterIsInstance<EditText>().first().setText("Crew")
            click(d, "Create")
        }
        await("the new channel") { service.uiState.groups.isNotEmpty() }
        for (tab in listOf("Talk", "Channels", "People", "Work", "Settings")) {
            views(root).first { it.hasOnClickListeners() && it.contentDescription?.startsWith(tab) == true }.performClick()
            shadowOf(android.os.Looper.getMainLooper()).idle()
            show(tab)
        }
        println("\nScreenshots: target/start-*.png")
    }
}
