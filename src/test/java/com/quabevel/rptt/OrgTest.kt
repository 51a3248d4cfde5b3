/*
 * Drives the service's organisation features end to end against a local relay and org server
 * loaded from a JSON org file: enrolment, approval, config lock, telemetry, revocation, coworker
 * calls, invite codes, dispatch tasks, forms, tour scans and provisioning bundles. Each test calls
 * start() to bring up the server and a created PttService. The service is registered as the bind
 * target so activities built later get its binder. Other radios are Peer cores on the same relay,
 * and checks poll uiState, server logs or peer events with await.
 */
package com.quabevel.rptt

import com.quabevel.rptt.Screens.answer
import com.quabevel.rptt.Screens.await
import android.app.Activity
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.BatteryManager
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.io.File
import java.nio.ByteBuffer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubs.server.StubServer
import uniffi.ptt_ffi.FfiEdition
import uniffi.ptt_ffi.FfiEvent
import uniffi.ptt_ffi.FfiRelayStatus

/**
 * The organisation jobs through the service and the activities bound to it, against
 * the org stand-in (stubs/server/org.json: "Harbour Works", supervisor Dana, a dispatch task on Yard
 * that needs a photo and the incident form). Forms and tour scans go through the service calls that
 * OpsFlows makes.
 */
@RunWith(RobolectricTestRunner::class)
class OrgTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Nullable so a test can start the server itself before start(), which then reuses it, and so
     * stop() can run when nothing was started.
     */
    private var server: StubServer? = null
    private var controller: ServiceController<PttService>? = null
    private lateinit var service: PttService
    private val peers = ArrayList<Peer>()
    /**
     * Throws if read before a server exists; start() or a test body must set it first.
     */
    private val org get() = server!!.org

    /**
     * Prefs are written before the service is created so it comes up with this name and relay.
     * start() returns only once the relay reports READY, so later calls can reach the org server.
     */
    private fun start(name: String, orgFile: File = File("stubs/server/org.json")) {
        if (server == null) server = StubServer(orgFile = orgFile).start()
        Prefs(app).apply { displayName = name; relayUrl = server!!.relayUrl }
        controller = Robolectric.buildService(PttService::class.java).create()
        service = controller!!.get()
        // Without this, activities built by Robolectric that bind to PttService would not reach
        // this service instance.
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, PttService::class.java), service.onBind(null))
        await("relay ready") { service.uiState.relayStatus == FfiRelayStatus.READY }
    }

    /**
     * The default link is a fresh invite issued by the server. A null answer only means the
     * request was taken, so the wait for both an org name and a non-empty tour list is what shows
     * enrolment finished.
     */
    private fun enroll(link: String = org.issueInvite()) {
        assertNull(answer<String?> { service.enroll(link, it) })
        await("enrolled") { service.uiState.orgName != null && service.uiState.tours.isNotEmpty() }
    }

    /** A second radio, enrolled with the org's preset code. */
    private fun member(name: String): Peer = Peer(name, server!!.relayUrl).also { p ->
        peers += p
        // Enrols with the preset code in the org file rather than an issued one, so no test has to
        // issue a code first.
        p.call { it.enroll("rptt://enroll#code=HARBOUR1", Util.nowMs()) }
        await("$name enrolled") { p.events.any { it is FfiEvent.Enrolled } }
    }

    /**
     * Only DeviceMessage events count; each carries its frame as a JSON string, parsed here so
     * tests can match on its "t" field.
     */
    private fun frames(p: Peer) = p.events.filterIsInstance<FfiEvent.DeviceMessage>().map { JSONObject(it.json) }

    @After
    fun stop() {
        // Peers close first, then the service is destroyed, then the server stops. Null-safe calls
        // cover tests that never called start().
        peers.forEach { it.close() }
        controller?.destroy()
        server?.stop()
    }

    private fun views(v: View): List<View> =
        if (v is ViewGroup) listOf(v) + (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else listOf(v)
    private fun text(root: View) = views(root).filterIsInstance<TextView>().joinToString("\n") { it.text }
    /**
     * first() throws when no TextView has exactly this label. The assertion fails when
     * performClick returns false, meaning no click listener ran.
     */
    private fun click(root: View, label: String) =
        assertTrue(label, views(root).first { it is TextView && it.text.toString() == label }.performClick())
    /**
     * A nested dialog replaces this result, so callers keep the earlier decorView when they need
     * to return to the outer dialog.
     */
    private fun dialog() = ShadowDialog.getLatestDialog().window!!.decorView
    private fun root(a: Activity) = a.window.decorView

    @Test
    fun enrollingGivesTheOrgAndItsChannelsThenWaitsForApprovalAndTakesTheLock() {
        start("Me")
        val ana = member("Ana")
        ana.call { it.sendDevice("""{"t":"invite","client_id":"inv-1","groups":[]}""") }
        await("Ana's code") { frames(ana).any { it.optString("t") == "invite" } }
        // Enrols with the link the member got back for its invite request, so this radio joins as
        // someone invited by that member.
        service.enroll(frames(ana).first { it.optString("t") == "invite" }.getString("link")) {}

        await("waiting for approval") { service.uiState.waitingApproval != null }
        val s = service.uiState
        assertEquals("Harbour Works", s.orgName)
        assertEquals("Ana", s.waitingApproval!!.invitedBy)
        // Only ENTERPRISE-edition groups come from the org, in the order given by the org file.
        assertEquals(listOf("Yard", "Office"), s.groups.filter { it.edition == FfiEdition.ENTERPRISE }.map { it.name })

        // Exactly one member is pending at this point, this radio, so its hex is the one to
        // approve and later revoke.
        val me = org.members.values.single { it.pending }.hex
        org.approve(me)
        await("approved, config applied") { service.uiState.waitingApproval == null && service.uiState.managed != null }
        assertTrue(service.uiState.inviteAllowed)
        assertEquals(listOf(server!!.httpBase), service.uiState.mapServers)
        // The pushed settings turn mesh on and lock the config. The assertion on prefs.meshEnabled
        // below shows the settings were written through to Prefs.
        org.push("""{"t":"config","settings":{"mesh":true},"locked":true,"lock_message":"Shift over"}""", me)
        await("locked") { service.uiState.managed?.locked == true }
        assertEquals("Shift over", service.uiState.managed!!.lockMessage)
        assertTrue(service.prefs.meshEnabled)
        // A 5 % battery change sends telemetry at once.
        shadowOf(app.getSystemService(BatteryManager::class.java)!!).setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 40)
        app.sendBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 40).putExtra(BatteryManager.EXTRA_SCALE, 100))
        await("telemetry") { org.log.any { it.optString("t") == "telemetry" && it.optInt("battery") == 40 } }

        // After revocation the org name, the ENTERPRISE groups and the managed config must all be
        // gone.
        org.revoke(me)
        await("revoked") { service.uiState.orgName == null }
        assertTrue(service.uiState.groups.none { it.edition == FfiEdition.ENTERPRISE })
        assertNull(service.uiState.managed)
    }

    @Test
    fun aCallToACoworkerConnectsAndEndsBesideAChannelOfOurOwn() {
        start("Me")
        // The channel of our own is created before enrolling, so the coworker call runs while a
        // non-org channel exists.
        assertNull(answer<String?> { service.createGroup("Own", false, it) })
        enroll()
        val ana = member("Ana")
        // The member can only request a call once its groups list this radio by name.
        await("Ana knows me") { ana.call { c -> c.groups().any { g -> g.members.any { it.name == "Me" } } } }
        ana.call { it.requestCall(service.core!!.deviceId(), Util.nowMs()) }
        await("ringing") { service.uiState.call?.ringing == true }
        val call = service.uiState.call!!
        service.answerCall(call.groupHex)
        await("answered") { service.uiState.call?.ringing == false }
        service.endCall(call.groupHex)
        await("ended at Ana") { ana.events.any { it is FfiEvent.CallEnded } }
    }

    @Test
    fun anExpiredCodeIsRefused() {
        start("Me")
        // minutes = 0 issues a code that expires at once. The 5 ms sleep makes sure its expiry
        // time has passed before it is used.
        val link = org.issueInvite(minutes = 0)
        Thread.sleep(5)
        // The call answers null even for a refused code. The refusal shows up only later as a
        // toast, with no org, no pending enrolment and no groups.
        assertNull(answer<String?> { service.enroll(link, it) })
        await("refused") { ShadowToast.getTextOfLatestToast() == "This code was not accepted. Ask your admin for a new one." }
        assertNull(service.uiState.orgName)
        assertFalse(service.uiState.enrollPending)
        assertTrue(service.uiState.groups.isEmpty())
    }

    @Test
    fun inviteActivityShowsAOneTimeQrAndTurnsToJoinedWhenItIsUsed() {
        start("Dana")
        enroll()
        val invite = Robolectric.buildActivity(InviteActivity::class.java).setup().get()
        await("the code") { text(root(invite)).contains("Works once") }
        assertTrue(views(root(invite)).any { it is ImageView && it.drawable != null })
        // Exactly one code has an issuer, the one this radio just asked for, which tells it apart
        // from the preset code.
        val code = org.codes.values.single { it.issuer != null }
        assertEquals(2, code.groups.size)

        val ana = Peer("Ana", server!!.relayUrl).also { peers += it }
        ana.call { it.enroll("rptt://enroll#code=${code.code}", Util.nowMs()) }
        // The invite screen follows the code's use and shows that the member joined and is waiting
        // for approval.
        await("joined") { text(root(invite)).contains("Ana joined. An admin must approve them") }
    }

    @Test
    fun anInviteTheOrgRefusesIsShownAsRefused() {
        // Copies the org file with invite.allowed set to false into a temp file, so only this
        // server refuses invites.
        val cfg = JSONObject(File("stubs/server/org.json").readText()).put("invite", JSONObject().put("allowed", false))
        start("Ana", File.createTempFile("org", ".json").apply { writeText(cfg.toString()); deleteOnExit() })
        enroll()
        assertFalse(service.uiState.inviteAllowed)
        val invite = Robolectric.buildActivity(InviteActivity::class.java).setup().get()
        await("refused") { text(root(invite)).contains("Your organisation does not allow invites from this radio.") }
    }

    @Test
    fun theDispatchTaskIsAcceptedWorkedAndDoneWithItsPhotoAndForm() {
        start("Dana")
        enroll()
        await("the task") { service.uiState.tasks.isNotEmpty() }
        val id = service.uiState.tasks.single().id
        // Its notification opens it in TasksActivity.
        val n = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single { it.channelId == "tasks" }
        val open = shadowOf(n.contentIntent).savedIntent
        assertEquals(id, open.getLongExtra(TasksActivity.EXTRA_ID, -1))
        val tasks = Robolectric.buildActivity(TasksActivity::class.java, open).setup().get()
        val t = org.tasks.getValue(id)
        // Opening the task marks it "seen" on the server.
        await("seen") { t.status == "seen" && text(root(tasks)).contains("Check the gate alarm") }
        click(root(tasks), "Show on map")
        // The map intent carries the task's latitude exactly, so the delta is 0.0.
        assertEquals(53.5413, shadowOf(tasks).nextStartedActivity.getDoubleExtra("lat", 0.0), 0.0)

        click(root(tasks), "Accept")
        await("accepted") { t.status == "accepted" && text(root(tasks)).contains("En route") }
        click(root(tasks), "En route")
        // pending == 0 means no step is still waiting to be sent, so the next check on "Done"
        // starts from a settled state.
        await("en route") { t.status == "en_route" && service.uiState.tasks.single().pending == 0 }
        click(root(tasks), "Done")
        assertEquals("Add a photo first", ShadowToast.getTextOfLatestToast())
        // The refused Done leaves the server status unchanged.
        assertEquals("en_route", t.status)

        click(root(tasks), "Add photo")
        val camera = shadowOf(tasks).nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.action)
        // The camera app writes its picture through the photo provider.
        val out = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
        // A 400×300 JPEG at quality 90 is written to the camera's output Uri. The result then
        // needs no data of its own, so an empty Intent is enough.
        app.contentResolver.openOutputStream(out)!!.use {
            Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it)
        }
        shadowOf(tasks).receiveResult(camera.intent, Activity.RESULT_OK, Intent())
        await("photo stored") { t.photoData.size == 1 && text(root(tasks)).contains("Add photo (1)") }

        click(root(tasks), "Done")
        // The first EditText in the done dialog is the field that the server log shows under
        // data.what.
        views(dialog()).filterIsInstance<EditText>().first().setText("Gate sensor loose")
        click(dialog(), "Done")
        await("done") { t.status == "done" }
        // last() picks the newest "done" task_step entry in case the log holds more than one.
        val done = org.log.last { it.optString("t") == "task_step" && it.optString("step") == "done" }
        assertEquals("Gate sensor loose", done.getJSONObject("data").getString("what"))
    }

    @Test
    fun aSupervisorsNewTaskReachesItsTarget() {
        start("Dana")
        enroll()
        val ana = member("Ana")
        // A member is a pair whose second part is the name. The member must be listed before the
        // task form can offer it as a target.
        await("Ana to hand tasks to") { service.uiState.taskSupervise.any { g -> g.members.any { it.second == "Ana" } } }
        val tasks = Robolectric.buildActivity(TasksActivity::class.java).setup().get()
        await("the list") { text(root(tasks)).contains("New task") }
        click(root(tasks), "New task")
        val form = dialog()
        views(form).filterIsInstance<EditText>().first().setText("Sweep quay 3")
        // The Who button opens a second dialog. dialog() now returns the chooser, while form still
        // points at the outer task dialog for the Send click.
        click(form, "Who: choose a person or channel")
        click(dialog(), "Ana · Yard")
        click(form, "Send")
        await("Ana has it") { frames(ana).any { it.optJSONObject("task")?.optString("title") == "Sweep quay 3" } }
        // The toast gives the new task's id, which starts with "T-".
        await("sent") { ShadowToast.getTextOfLatestToast()?.startsWith("Task T-") == true }
    }

    @Test
    fun aFormReachesTheServer() {
        start("Me")
        enroll()
        val form = service.uiState.forms.single()
        // Sends the org's only form for the active channel, with a text, a boolean and a choice
        // value.
        service.submitForm(form, service.uiState.activeHex, mapOf("what" to "Fence down", "hurt" to false, "area" to "Quay"))
        await("form sent") { ShadowToast.getTextOfLatestToast() == "Form sent" }
        val sent = org.log.single { it.optString("t") == "form" }
        assertEquals(form.id, sent.getLong("form"))
        assertEquals("Fence down", sent.getJSONObject("data").getString("what"))
    }

    @Test
    fun aTourCheckpointScanIsSent() {
        start("Me")
        enroll()
        assertEquals("Night round", service.uiState.tours.single().name)
        service.tourScan("gate")
        // The toast names the checkpoint and counts it against the tour, here 1 of 3 checked.
        await("checked") { ShadowToast.getTextOfLatestToast() == "Main gate checked · 1 of 3 in Night round" }
        assertEquals("gate", org.log.single { it.optString("t") == "scan" }.getString("code"))
    }

    /** A bundle: "RPB1", kit name, radio name, no relay, no profile, channel links, then its FNV-64. */
    private fun bundle(vararg links: String): ByteArray {
        // Each str() writes a 4-byte big-endian length and then the UTF-8 bytes. For example,
        // "Relief Kit" takes 4 + 10 = 14 bytes. The two single zero bytes are the empty relay and
        // profile fields.
        val body = ByteArrayOutputStream().also { o ->
            DataOutputStream(o).run {
                fun str(s: String) = s.toByteArray().let { writeInt(it.size); write(it) }
                write("RPB1".toByteArray()); str("Relief Kit"); str("Kit radio 7"); writeByte(0); writeByte(0)
                writeInt(links.size); links.forEach { str(it) }
            }
        }.toByteArray()
        // The check value is the FNV-64 of the body alone, appended as 8 big-endian bytes, so the
        // total length is body length + 8.
        return body + ByteBuffer.allocate(8).putLong(Util.fnv64(body).toLong()).array()
    }

    @Test
    fun aBundlePlacedInTheProvisionFolderIsApplied() {
        // The server starts before start() so the kit radio can make its channel first. start()
        // then reuses this server.
        server = StubServer(orgFile = File("stubs/server/org.json")).start()
        val kit = Peer("Kit", server!!.relayUrl).also { peers += it }
        await("kit on the relay") { kit.events.any { it is FfiEvent.RelayStatus } }
        val dir = app.getExternalFilesDir("provision")!!
        // The bundle must be in the provision folder before the service is created, and holds one
        // invite link for the kit's new channel.
        File(dir, "bundle.bin").writeBytes(bundle(kit.call { it.inviteLink(it.createGroup("Relief", Util.nowMs())) }))
        start("Me")
        await("the kit channel") { service.uiState.groups.any { it.name == "Relief" } }
        // The bundle's radio name replaces the display name that start() set in Prefs.
        assertEquals("Kit radio 7", service.uiState.name)
        await("the bundle's name here and at the kit") {
            service.uiState.groups.single().members.map { it.name }.toSet() == setOf("Kit", "Kit radio 7") &&
                kit.call { c -> c.groups().single().members.any { it.name == "Kit radio 7" } }
        }
        // After applying, the folder also holds the radio's public identity as a 64-byte file and
        // a bundle.applied record, and the bundle itself is removed.
        assertEquals(64, File(dir, "identity.pub").length())
        assertTrue(File(dir, "bundle.applied").readText().contains("kit: Relief Kit"))
        assertFalse(File(dir, "bundle.bin").exists())
    }

    @Test
    fun aBundleThatDoesNotCheckOutIsRejected() {
        val dir = app.getExternalFilesDir("provision")!!
        // With no links, bumping the last byte changes the stored FNV-64, so the check value no
        // longer matches the body.
        File(dir, "bundle.bin").writeBytes(bundle().also { it[it.size - 1]++ })
        start("Me")
        // A failed bundle leaves a bundle.rejected marker and a non-blank error text, and joins no
        // channel.
        assertTrue(File(dir, "bundle.rejected").exists())
        assertTrue(File(dir, "bundle.error.txt").readText().isNotBlank())
        assertTrue(service.uiState.groups.isEmpty())
    }
}
