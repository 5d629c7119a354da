/*
 * Drives PhotoBrowserScreen through the NAS stub, which serves a small plate, day and photo tree
 * written in setUp. show saves a Synology config for the stub's port in SettingsStore before
 * setting the content, so the screen finds it when it loads. Loads finish on other threads, so the
 * tests wait with waitFor on the compose main clock, which advances frames as well as the looper.
 * closed counts onBack calls, which tells a back press that leaves the screen apart from one that
 * only steps up a level.
 */
package hu.lorvivio.servicephoto

import android.content.Context
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode

@OptIn(ExperimentalTestApi::class)
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PhotoBrowserScreenTest {
    /**
     * By default the rule runs effects unconfined: a thumbnail's LaunchedEffect then resumes on the
     * decoder's thread and drives the recomposer from there, beside the main thread, and at times
     * its change is never recomposed. On a phone effects resume on the main thread; so they do here.
     */
    @get:Rule
    val compose = createAndroidComposeRule<ComponentActivity>(StandardTestDispatcher())

    @get:Rule
    val tmp = TemporaryFolder()

    private val context: Context = ApplicationProvider.getApplicationContext()
    private lateinit var disk: File
    private var closed = 0

    @Before
    fun setUp() {
        // Decodes one bitmap on the main thread first; Robolectric's native graphics crash if a
        // thumbnail decoder thread is the first to use them.
        nativeGraphicsOnMainThread()
        disk = tmp.newFolder("volume")
        // Two days under ABC-123 and one under XYZ-789 give two plates on the first level and two
        // day headings after opening ABC-123.
        for ((path, text) in listOf("ABC-123/2026-12-16/1.jpg" to "A1", "ABC-123/2026-12-15/2.jpg" to "A2", "XYZ-789/2026-12-16/3.jpg" to "X3")) {
            jpeg(File(disk, "photo/Rendszamok/$path").apply { parentFile!!.mkdirs() }, text)
        }
    }

    private fun show(port: Int) {
        // The base path matches where setUp wrote the tree under the stub's root.
        SettingsStore(context).save(NasConfig(NasKind.SYNOLOGY, "127.0.0.1", port, false, USER, PASSWORD, "/photo/Rendszamok", false))
        compose.setContent { PhotoBrowserScreen(plate = "", onBack = { closed++ }) }
    }

    private fun shown(text: String) = compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()

    private fun images(name: String) = compose.onAllNodes(hasContentDescription(name)).fetchSemanticsNodes().size

    private fun back() = compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }

    @Test
    fun browsesPlatesDaysAndPhotos() {
        Stub.nas(disk).use { nas ->
            show(nas.port)
            waitFor(compose.mainClock) { shown("ABC-123") && shown("XYZ-789") }
            // Lowercase with a space must still match ABC-123. The check runs without waiting, so
            // the filter works on the list already loaded.
            compose.onNode(hasText("Rendszám keresése") and hasSetTextAction()).performTextReplacement("abc 123")
            assertFalse(shown("XYZ-789"))
            compose.onNodeWithText("ABC-123").performClick()
            // Day headings show the long localized date with the weekday, one per day folder.
            waitFor(compose.mainClock) { shown("2026. december 16., szerda") && shown("2026. december 15., kedd") }
            waitFor(compose.mainClock) { images("1.jpg") == 1 && images("2.jpg") == 1 }
            compose.onNode(hasContentDescription("2.jpg")).performClick()
            // Clicking a thumbnail opens a larger view with the same content description, so two
            // nodes carry it until back closes the view.
            waitFor(compose.mainClock) { images("2.jpg") == 2 }
            back()
            assertEquals(1, images("2.jpg"))
            // The second back returns from the days to the plate list and does not call onBack;
            // only the third one leaves the screen.
            back()
            waitFor(compose.mainClock) { shown("Rendszám keresése") }
            assertEquals(0, closed)
            back()
            assertEquals(1, closed)
        }
    }

    @Test
    fun showsTheErrorAndRetries() {
        // Nothing listens on this port yet, so the first load fails and shows the refusal text
        // with a retry button.
        val port = freePort()
        show(port)
        waitFor(compose.mainClock) { shown("Újra") }
        compose.onNodeWithText("A NAS elutasította a kapcsolatot", substring = true).assertExists()
        // The stub is started on the same port afterwards, so the retry must reload with the saved
        // config and succeed.
        Stub.nas(disk, port).use {
            compose.onNodeWithText("Újra").performClick()
            waitFor(compose.mainClock) { shown("ABC-123") && shown("XYZ-789") }
        }
    }
}
