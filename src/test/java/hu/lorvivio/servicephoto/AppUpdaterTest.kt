/*
 * Robolectric and Compose tests of the app update flow. The rule with order 0 starts a local
 * server that serves update.json and app.apk from a temp folder, and stores its URL in the
 * "license" preferences before MainActivity launches. The tests cover an optional offer that can
 * be dismissed, a raised minVersionCode that makes the update mandatory (also when a later check
 * fails), the download going to PackageInstaller only once installs from unknown sources are
 * allowed, an installer error that is shown once on the next resume, and a manual check from the
 * settings screen.
 */
package hu.lorvivio.servicephoto

import android.app.Application
import android.app.PendingIntent
import android.content.Intent
import android.content.pm.PackageInstaller
import android.provider.Settings
import androidx.activity.compose.setContent
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import java.nio.file.Files
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class AppUpdaterTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * JUnit builds a new instance for each test, so each test gets its own update folder.
     */
    private val updates: File = Files.createTempDirectory("updates").toFile()
    /**
     * The 300 000 bytes are not all equal, so the byte comparison after the download catches a
     * truncated or reordered copy.
     */
    private val apk = ByteArray(300_000) { (it % 251).toByte() }
    private lateinit var server: Stub

    /** The app's server runs before MainActivity starts (the activation QR has pointed the app at it). */
    @get:Rule(order = 0)
    val stand = object : ExternalResource() {
        // The order matters. The process state is reset first, then the files exist before the
        // server serves them. commit() writes the URL synchronously, so it is in place before the
        // activity reads it.
        override fun before() {
            freshProcess()
            File(updates, "app.apk").writeBytes(apk)
            // The build is versionCode 1. Offering 2 with minimum 1 gives an update that is newer
            // but not required, so it is optional.
            offer(2, 1)
            server = Stub.app(updates)
            app.getSharedPreferences("license", 0).edit().putString("serverUrl", server.url).commit()
        }

        // Some tests already close the server themselves, and this closes it again.
        override fun after() = server.close()
    }

    /**
     * Order 1 means the activity launches only after the stand rule has prepared the server and
     * the preferences.
     */
    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    /** This build is versionCode 1; the stand-in offers versionCode [code], usable from [min] on. */
    private fun offer(code: Int, min: Int) = File(updates, "update.json").writeText(
        """{"versionCode":$code,"versionName":"1.$code","date":"2026-12-01","notes":"Gyorsabb feltöltés.","minVersionCode":$min,"apk":"update/app.apk"}""",
    )

    /** The app goes to the background and comes back. */
    private fun resume() {
        // Going from RESUMED down to STARTED and back fires onResume again, and the waits after
        // each resume() count on that to make the app check once more.
        compose.activityRule.scenario.moveToState(Lifecycle.State.STARTED)
        compose.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
    }

    /**
     * This does not assert, so it works both inside waitFor polling and in assertFalse checks. The
     * match is on a substring.
     */
    private fun shown(text: String) = compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun offersOptionalAndMandatoryUpdates() {
        waitFor(compose.mainClock) { shown("Új verzió érhető el") }
        // The title is built from versionName "1.$code" (here 1.2) and the date in update.json.
        compose.onNodeWithText("Contoso Service Photo 1.2 (2026-12-01)").assertExists()
        compose.onNodeWithText("Gyorsabb feltöltés.").assertExists()
        compose.onNodeWithText("Később").performClick()
        assertFalse(shown("Új verzió érhető el"))
        // minVersionCode 2 is above this build's 1, so the update becomes mandatory and has no way
        // to dismiss it.
        offer(3, 2)
        resume()
        waitFor(compose.mainClock) { shown("Frissítés szükséges") }
        compose.onNodeWithText("Ez a verzió már nem használható, a folytatáshoz frissíts.").assertExists()
        assertFalse(shown("Később"))

        // A check that fails keeps the mandatory update and says why.
        server.close()
        // With the server closed, the check on resume fails. The mandatory dialog has to stay, and
        // the error is added to it.
        resume()
        waitFor(compose.mainClock) { shown("❌ A frissítési szerver nem érhető el") }
        compose.onNodeWithText("Frissítés szükséges").assertExists()
        assertFalse(shown("Később"))
    }

    @Test
    fun downloadsAndHandsTheApkToTheInstaller() {
        waitFor(compose.mainClock) { shown("Új verzió érhető el") }
        // Without permission to install packages, the first tap only explains why and opens the
        // unknown-sources settings screen.
        compose.onNodeWithText("Frissítés").performClick()
        compose.onNodeWithText("Ismeretlen alkalmazások telepítése", substring = true).assertExists()
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(app).nextStartedActivity.action)

        // With the permission granted through the shadow, the second tap downloads the APK and
        // opens an installer session.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        compose.onNodeWithText("Frissítés").performClick()
        val installer = app.packageManager.packageInstaller
        waitFor(compose.mainClock) { installer.allSessions.isNotEmpty() }
        assertArrayEquals(apk, File(app.cacheDir, "update.apk").readBytes())

        // The installer refuses: its answer reaches the app, which shows it once on the next check.
        val result = PendingIntent.getBroadcast(
            app, installer.allSessions.single().sessionId, Intent(app, InstallResultReceiver::class.java),
            PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_MUTABLE,
        )
        // FLAG_NO_CREATE finds only a PendingIntent the app has already registered for
        // InstallResultReceiver, with the session id as its request code. Sending a failure status
        // through it plays the part of the installer's reply.
        result.send(
            app, 0, Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)
                .putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "INSTALL_FAILED_UPDATE_INCOMPATIBLE"),
        )
        // The receiver stores the message under installError in the "update" preferences.
        waitFor(compose.mainClock) {
            app.getSharedPreferences("update", 0).getString("installError", null) == "INSTALL_FAILED_UPDATE_INCOMPATIBLE"
        }
        resume()
        waitFor(compose.mainClock) { shown("A telepítés nem sikerült: INSTALL_FAILED_UPDATE_INCOMPATIBLE") }
        // Showing the error once clears it, so it does not appear again on a later resume.
        assertNull(app.getSharedPreferences("update", 0).getString("installError", null))

        val progress = mutableListOf<Float>()
        // This calls the API directly. check(app, true) must return an offer, otherwise !! throws,
        // and every progress value from download is recorded.
        await { AppUpdater.download(app, AppUpdater.check(app, true)!!) { progress += it } }
        assertEquals(1f, progress.last())
        // The list equals its sorted copy only if progress never goes down.
        assertEquals(progress.sorted(), progress)
    }

    @Test
    fun manualCheckInSettings() {
        // The offer has the same versionCode as the build, so there is nothing to update.
        offer(1, 1)
        // setContent has to run on the main thread. It swaps the screen for SettingsScreen, bound
        // to the activity's own ViewModel, and the last lambda starts a manual check.
        compose.runOnUiThread {
            val vm = ViewModelProvider(compose.activity)[MainViewModel::class.java]
            compose.activity.setContent {
                SettingsScreen(vm.settings, vm.license, {}, {}, "1.0", vm.updateMessage) { vm.checkUpdate(true) }
            }
        }
        compose.onNodeWithText("Frissítés keresése").performScrollTo().performClick()
        waitFor(compose.mainClock) { shown("✅ A legújabb verziót használod.") }
        // The same button now reaches a closed server and gets the "not reachable" message
        // instead.
        server.close()
        compose.onNodeWithText("Frissítés keresése").performScrollTo().performClick()
        waitFor(compose.mainClock) { shown("❌ A frissítési szerver nem érhető el") }
    }
}
