/*
 * Tests SettingsScreen's form, NasConfig.parseAddress and the connection test, with SettingsStore
 * and LicenseStore on the Robolectric app context. savesEveryField fills every field, saves, and
 * compares SettingsStore.config() with the expected NasConfig. It then works the licence actions
 * shown when no licence is active. addressAndPortRules checks how the port field follows the
 * address, the first toggle and the chosen kind. testsTheConnection presses the connection test
 * button against the NAS stub and waits for each result text.
 */
package hu.lorvivio.servicephoto

import android.content.Context
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class SettingsScreenTest {
    @get:Rule
    val compose = createAndroidComposeRule<ComponentActivity>()

    @get:Rule
    val tmp = TemporaryFolder()

    private val context: Context = ApplicationProvider.getApplicationContext()
    private var licenseOpened = false

    private fun show() = compose.setContent {
        // Only the licence callback is recorded; the other callbacks do nothing.
        SettingsScreen(SettingsStore(context), LicenseStore(context), { licenseOpened = true }, {}, "1.0", null, {})
    }

    /**
     * Scrolls first, since the form is longer than the screen and lower fields must be brought
     * into view before text input.
     */
    private fun type(label: String, text: String) =
        compose.onNode(hasText(label) and hasSetTextAction()).performScrollTo().performTextReplacement(text)

    private fun field(label: String) = compose.onNode(hasText(label) and hasSetTextAction())

    private fun click(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()

    @Test
    fun savesEveryField() {
        show()
        click("QNAP")
        // The full URL is split when saved: host lowercased, path dropped, port 8443 kept and
        // https turning the fourth NasConfig value true, as the expected config below shows.
        type("NAS címe", "https://Nas.Local:8443/x")
        type("Felhasználó", "photo")
        type("Jelszó", "p w")
        type("Alapmappa", "/Public/Autok")
        // The second toggle is expected to set the last NasConfig value, which is false in a fresh
        // store, to true.
        compose.onAllNodes(isToggleable())[1].performScrollTo().performClick()
        click("Mentés")
        compose.onNodeWithText("✅ Beállítások elmentve.").assertExists()
        assertEquals(
            NasConfig(NasKind.QNAP, "nas.local", 8443, true, "photo", "p w", "/Public/Autok", true),
            SettingsStore(context).config(),
        )
        // A fresh LicenseStore has no licence, so the screen offers replacing or deleting one.
        compose.onNodeWithText("Nincs aktivált licenc.").assertExists()
        click("Licenc csere / megújítás")
        assertTrue(licenseOpened)
        click("Licenc törlése")
        compose.onNodeWithText("Licenc törlése?").assertExists()
        // Cancel must close the delete confirmation without further effect.
        compose.onNodeWithText("Mégse").performClick()
        compose.onNodeWithText("Licenc törlése?").assertDoesNotExist()
    }

    @Test
    fun addressAndPortRules() {
        assertEquals(NasConfig.Companion.ParsedAddress("::1", 5000, null), NasConfig.parseAddress(" [::1]:5000 "))
        assertEquals(NasConfig.Companion.ParsedAddress("nas", null, false), NasConfig.parseAddress("smb://u:p@NAS/share"))
        // Query and fragment are cut off before the port is read.
        assertEquals(NasConfig.Companion.ParsedAddress("10.0.0.2", 8080, null), NasConfig.parseAddress("10.0.0.2:8080?x#y"))
        // A fresh store's config is incomplete, so the form starts from defaults.
        assertEquals(SettingsStore(context).config().isComplete(), false)

        show()
        field("Port").assertTextContains("5000")
        type("NAS címe", "https://nas.local:5001/photo")
        // A port in the typed address replaces the field's value, and https turns the first toggle
        // on.
        field("Port").assertTextContains("5001")
        compose.onAllNodes(isToggleable())[0].assertIsOn()
        click("QNAP")
        // Switching to QNAP replaces 5001 with 443 and sets the QNAP base path; turning the toggle
        // off then gives 8080.
        field("Port").assertTextContains("443")
        field("Alapmappa").assertTextContains("/Public/Rendszamok")
        compose.onAllNodes(isToggleable())[0].performClick().assertIsOff()
        field("Port").assertTextContains("8080")
        type("Port", "5123")
        click("Synology")
        // The typed 5123 survives switches to Synology and SMB. 8080, which the screen set itself,
        // is replaced by SMB's 445.
        field("Port").assertTextContains("5123")
        click("SMB")
        field("Port").assertTextContains("5123")
        type("Port", "8080")
        click("SMB")
        field("Port").assertTextContains("445")
    }

    @Test
    fun testsTheConnection() {
        val disk = tmp.newFolder("volume")
        File(disk, "photo").mkdir()
        Stub.nas(disk).use { nas ->
            show()
            type("NAS címe", "127.0.0.1:${nas.port}")
            type("Felhasználó", USER)
            type("Jelszó", PASSWORD)
            fun result(expected: String) {
                click("Kapcsolat tesztelése")
                // Waits up to 10 s of real time, since the test goes over the network to the stub.
                compose.waitUntil(10_000) { compose.onAllNodes(hasText(expected, substring = true)).fetchSemanticsNodes().isNotEmpty() }
            }
            result("✅ A kapcsolat működik")
            type("Jelszó", "rossz")
            result("❌ Hibás felhasználónév vagy jelszó.")
            // With the user cleared, the test reports the incomplete-settings message instead of a
            // credentials error.
            type("Felhasználó", "")
            result("❌ Állítsd be a NAS címét, felhasználóját és jelszavát (fogaskerék ikon).")
        }
    }
}
