/*
 * Tests licence activation both through the UI and through LicenseManager and the licence store.
 * Keys are refused for a bad form or a forged signature. The customer-code flow runs against
 * Stub.app or against Answering, a local HttpServer that gives a fixed reply and records the last
 * path segment of each call: register, then check while waiting for approval, then release on
 * cancel. Other tests cover the format and copying of the device ID, the end of the expiry day,
 * and how each server state becomes a message or a status.
 */
package hu.lorvivio.servicephoto

import android.app.Application
import android.content.ClipData
import android.content.ClipboardManager
import android.util.Base64
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.Calendar
import java.util.Collections
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class LicenseTest {
    @get:Rule(order = 0)
    val process = FreshProcess()

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    private val app: Application = ApplicationProvider.getApplicationContext()
    private val store get() = ViewModelProvider(compose.activity)[MainViewModel::class.java].license

    /**
     * This matches only the editable field that carries the label, not other text nodes with the
     * same words.
     */
    private fun field(label: String) = compose.onNode(hasText(label) and hasSetTextAction()).performScrollTo()

    private fun click(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()

    private fun shown(text: String) = compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()

    /**
     * The key form uses URL-safe Base64 with no padding and no line breaks, so the forged key
     * below is encoded the same way.
     */
    private fun b64(bytes: ByteArray) = Base64.encodeToString(bytes, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)

    /** A key of the right form whose signature is not the licence issuer's (no key is ever made). */
    private val forged = "RNZ1-" + b64("""{"v":1,"id":"L1","c":"Teszt Kft.","e":"2099-12-31"}""".toByteArray()) + "." + b64(ByteArray(64) { 7 })

    /** The test's own licence server: answers every call with [reply], and notes the calls. */
    private class Answering(var reply: String) : AutoCloseable {
        // HttpServer runs its handlers on its own threads while the test reads the list, so the
        // list is synchronized.
        val calls: MutableList<String> = Collections.synchronizedList(mutableListOf())
        // Port 0 lets the system choose a free port, and url reads back the one that was bound.
        private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            // The context matches every path under /api/v1/, so every endpoint gets the same
            // reply.
            createContext("/api/v1/") { exchange ->
                calls += exchange.requestURI.path.substringAfterLast('/')
                val body = reply.toByteArray()
                exchange.sendResponseHeaders(200, body.size.toLong())
                exchange.responseBody.use { it.write(body) }
            }
            start()
        }
        val url = "http://127.0.0.1:${server.address.port}"
        // stop(0) shuts down without waiting for exchanges still in progress.
        override fun close() = server.stop(0)
    }

    @Test
    fun refusesKeyTexts() {
        // Plain clipboard text that gets pasted and activated is refused as a malformed key.
        app.getSystemService(ClipboardManager::class.java)!!.setPrimaryClip(ClipData.newPlainText("", "csak szöveg"))
        click("Beillesztés vágólapról")
        click("Aktiválás")
        compose.onNodeWithText("❌ ${LicenseManager.INVALID_FORMAT}").assertExists()
        field("Licenckulcs").performTextReplacement(forged)
        click("Aktiválás")
        // A key with the right form but a bad signature gets its own message, and the status stays
        // Missing.
        compose.onNodeWithText("❌ ${LicenseManager.BAD_SIGNATURE}").assertExists()
        assertEquals(LicenseStatus.Missing, store.status)
    }

    @Test
    fun customerCodeIsRefusedAndTheNextResumeChecks() = Stub.app().use { server ->
        store.serverUrl = server.url
        // A short code with spaces around it is not complete, so the send button stays disabled.
        field("Ügyfélkód").performTextReplacement(" ab12 ")
        compose.onNodeWithText("Kérés küldése").assertIsNotEnabled()
        field("Ügyfélkód").performTextReplacement("ko3e-5rwx")
        compose.onNodeWithText("Kérés küldése").assertIsEnabled().performScrollTo().performClick()
        waitFor(compose.mainClock) { shown("❌ Ezt az ügyfélkódot a licencszerver nem ismeri.") }
        // The code entered in lower case is saved in upper case.
        assertEquals("KO3E-5RWX", store.customerCode)
        // This resume sends a server check, and the server's answer for the unknown device becomes
        // serverMessage.
        compose.activityRule.scenario.moveToState(Lifecycle.State.STARTED).moveToState(Lifecycle.State.RESUMED)
        waitFor(compose.mainClock) { store.serverMessage == "Ehhez a telefonhoz nincs kiadott licenc." }
    }

    @Test
    fun waitsForApprovalAndCancels() = Answering("""{"state":"pending"}""").use { server ->
        store.serverUrl = server.url
        field("Ügyfélkód").performTextReplacement("KO3E-5RWX")
        click("Kérés küldése")
        waitFor(compose.mainClock) { shown("Jóváhagyásra vár…") }
        // Only the register call has happened so far. Polling has not started yet.
        assertEquals(listOf("register"), server.calls.toList())
        server.reply = """{"state":"pending","message":"Még vár."}"""
        // Advancing 15 000 ms of the main clock is enough for one poll, as the wait for "check" in
        // the calls shows.
        compose.mainClock.advanceTimeBy(15_000)
        // The check's reply is applied (its message shows) before "Mégse", so no reply crosses the tap.
        waitFor(compose.mainClock) { "check" in server.calls && shown("Még vár.") }
        click("Mégse")
        waitFor(compose.mainClock) { "release" in server.calls }
        // Cancelling sends release, leaves the waiting state and forgets the customer code.
        assertTrue(!shown("Jóváhagyásra vár…") && store.customerCode == null)
    }

    @Test
    fun showsAndCopiesTheDeviceId() {
        val id = LicenseManager.format(store.deviceFingerprint)
        // The device ID is shown as four groups of four upper-case hex digits joined by dashes.
        assertTrue(id.matches(Regex("([0-9A-F]{4}-){3}[0-9A-F]{4}")))
        compose.onNodeWithText(id).assertExists()
        click("Másolás")
        compose.onNodeWithText("Másolva ✓").assertExists()
        assertEquals(id, app.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text)
    }

    @Test
    fun refusalRules() {
        // Each of these is refused as malformed: another prefix, no dot, two dots, or an empty
        // string.
        for (raw in listOf("RNZ2-abc.def", "RNZ1-abc", "RNZ1-a.b.c", "")) {
            assertEquals(raw, LicenseManager.INVALID_FORMAT, runCatching { LicenseManager.parse(raw) }.exceptionOrNull()?.message)
        }
        // The forged key is split into lines and padded with spaces, and it still reaches the
        // signature check, so whitespace is removed before parsing.
        assertEquals(LicenseManager.BAD_SIGNATURE, runCatching { LicenseManager.parse(" ${forged.chunked(20).joinToString("\n")} ") }.exceptionOrNull()?.message)

        val end = Calendar.getInstance().apply { timeInMillis = LicenseInfo("L", "C", "2026-12-16", "", null, null).expiryEndMillis!! }
        // Calendar.MONTH counts from 0, so 11 is the twelfth month. Expiry lasts to the last
        // millisecond of that day in the default time zone.
        assertEquals(listOf(2026, 11, 16, 23, 59, 59, 999), listOf(Calendar.YEAR, Calendar.MONTH, Calendar.DATE, Calendar.HOUR_OF_DAY, Calendar.MINUTE, Calendar.SECOND, Calendar.MILLISECOND).map(end::get))
        // A day that does not exist gives null instead of rolling over into the next month.
        assertNull(LicenseInfo("L", "C", "2026-02-30", "", null, null).expiryEndMillis)

        // The store is read once, so every call below works on the same instance.
        val store = store
        Answering("""{"state":"rejected","message":"Elutasítva."}""").use { server ->
            store.serverUrl = server.url
            assertEquals("Elutasítva.", await { store.activateWithCode("KO3E-5RWX", null) })
            server.reply = """{"state":"blocked"}"""
            // The blocked state comes with no message, so the store's own refusal text is
            // returned.
            assertEquals("A kérést elutasították.", await { store.activateWithCode("KO3E-5RWX", null) })
            server.reply = """{"state":"pending","message":"Az adminisztrátor hamarosan jóváhagyja."}"""
            // Pending returns no error and puts the store into the waiting state.
            assertNull(await { store.activateWithCode("KO3E-5RWX", null) })
            assertTrue(store.waitingForApproval)
            server.reply = JSONObject().put("revoke", true).toString()
            // A revoke reply to a check makes the status Invalid, ends the waiting and stores the
            // revocation text.
            await { store.checkServer(null, true) }
            assertEquals(LicenseStatus.Invalid(null, "A licencet visszavonták."), store.status)
            assertTrue(!store.waitingForApproval && store.serverMessage == "A licencet visszavonták.")
            server.reply = """{"error":"bad","message":"Hibás kérés."}"""
            assertEquals("Hibás kérés.", await { store.activateWithCode("KO3E-5RWX", null) })
            // A code that is too short gets the completeness message.
            assertEquals("Add meg a teljes ügyfélkódot.", await { store.activateWithCode(" ab12 ", null) })
        }
    }
}
