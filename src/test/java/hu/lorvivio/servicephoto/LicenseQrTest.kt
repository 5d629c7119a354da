/*
 * Tests that the licence QR code is read both from a picked image and from a camera capture.
 * Native graphics mode lets real bitmaps be decoded. Each test starts Stub.app(), feeds the app a
 * QR code carrying that server's URL and a customer code, and then checks both the message on
 * screen and the server URL and customer code saved in the ViewModel's licence store.
 */
package hu.lorvivio.servicephoto

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LicenseQrTest {
    /**
     * Order 0 resets the process before the activity rule (order 1) launches MainActivity.
     */
    @get:Rule(order = 0)
    val process = FreshProcess()

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val tmp = TemporaryFolder()

    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * This is a getter, so each read fetches the licence store from the current activity's
     * ViewModel.
     */
    private val store get() = ViewModelProvider(compose.activity)[MainViewModel::class.java].license

    @Before
    fun setUp() = nativeGraphicsOnMainThread()

    private fun shown(text: String) = compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()

    /** Answers the picker the button opened with an image. */
    private fun pick(button: String, image: File) {
        // waitForIdle lets the tap start the picker before the shadow is asked for the intent it
        // launched. The reply is then given as RESULT_OK with a file Uri as data.
        compose.onNodeWithText(button).performScrollTo().performClick()
        compose.waitForIdle()
        val started = shadowOf(compose.activity).nextStartedActivityForResult
        shadowOf(compose.activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(image)))
    }

    @Test
    fun readsTheLicenceQrFromAPickedImage() = Stub.app().use { server ->
        pick("🖼️ QR-kód beolvasása képről", qrImage(tmp.newFile("a.png"), "RNZC|${server.url}|KO3E-5RWX"))
        // The server rejects the code, but the URL and code from the QR code have already been
        // stored, as the next two assertions show.
        waitFor(compose.mainClock) { shown("❌ Ezt az ügyfélkódot a licencszerver nem ismeri.") }
        assertEquals(server.url, store.serverUrl)
        assertEquals("KO3E-5RWX", store.customerCode)

        pick("🖼️ QR-kód beolvasása képről", qrImage(tmp.newFile("b.png"), "https://example.com/nem-licenc"))
        // A QR code whose text is not in the licence form is refused with the same message as a
        // malformed key.
        waitFor(compose.mainClock) { shown("❌ ${LicenseManager.INVALID_FORMAT}") }

        pick("🖼️ QR-kód beolvasása képről", jpeg(tmp.newFile("c.jpg"), "ABC-123"))
        // An image that contains no QR code at all gets its own message.
        waitFor(compose.mainClock) { shown("❌ A képen nem található QR-kód.") }
    }

    @Test
    fun readsTheLicenceQrWithTheCamera() = Stub.app().use { server ->
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        compose.onNodeWithText("📷 QR-kód beolvasása kamerával").performScrollTo().performClick()
        compose.waitForIdle()
        val started = shadowOf(compose.activity).nextStartedActivityForResult
        // The camera button starts the system capture intent, which carries an EXTRA_OUTPUT Uri
        // that the app supplies.
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, started.intent.action)
        val uri = started.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        // The PNG is written to the app's output Uri, the way a camera app stores its picture.
        app.contentResolver.openOutputStream(uri)!!.use {
            it.write(qrImage(tmp.newFile("qr.png"), "RNZC|${server.url}|KO3E-5RWX").readBytes())
        }
        // The data is null, as a camera reply is when EXTRA_OUTPUT was given, so the app has to
        // read the image from its own Uri.
        shadowOf(compose.activity).receiveResult(started.intent, Activity.RESULT_OK, null)
        waitFor(compose.mainClock) { shown("❌ Ezt az ügyfélkódot a licencszerver nem ismeri.") }
        assertEquals(server.url, store.serverUrl)
    }
}
