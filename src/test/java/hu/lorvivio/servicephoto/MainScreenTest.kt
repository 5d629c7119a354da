/*
 * Tests the main photo screen outside the licence gate. A plain ComponentActivity shows MainScreen
 * or CameraScreen, both bound to a MainViewModel built directly. The tests cover taking photos
 * through the camera intent and the gallery picker, thumbnail sampling and EXIF rotation, editing
 * the plate, removing and discarding photos, and saving a batch to the upload queue under
 * filesDir/upload_queue, where it survives a fresh process and can be deleted. Uploads, manual
 * retries and the WorkManager job all stop at the missing licence, and the batch stays queued.
 */
package hu.lorvivio.servicephoto

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.ClipData
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.media.ExifInterface
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.net.Uri
import android.provider.MediaStore
import androidx.activity.ComponentActivity
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.work.WorkInfo
import androidx.work.WorkManager
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo

@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MainScreenTest {
    @get:Rule
    val compose = createAndroidComposeRule<ComponentActivity>()

    @get:Rule
    val tmp = TemporaryFolder()

    private val app: Application = ApplicationProvider.getApplicationContext()
    private lateinit var vm: MainViewModel

    @Before
    fun setUp() {
        // The process is reset before the ViewModel is built, so it starts from empty photos and
        // an empty queue.
        nativeGraphicsOnMainThread()
        startProviders()
        freshProcess()
        vm = MainViewModel(app)
        // The main screen as App shows it behind the licence gate, with the camera screen it opens.
        compose.setContent {
            // This flag switches between the two screens. CameraScreen gets the ViewModel's file
            // allocator and addPhoto, and its last lambda sets the flag back.
            var camera by remember { mutableStateOf(false) }
            if (camera) CameraScreen(vm::newPhotoFile, vm::addPhoto) { camera = false }
            else MainScreen(vm, { camera = true }, {})
        }
    }

    private fun click(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()

    private fun shown(text: String) = compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()

    /**
     * Two JPEGs go into files the ViewModel allocates and are added on the UI thread. The plate is
     * typed only once recognizing is false, and the files are returned so their deletion can be
     * checked.
     */
    private fun photosWithPlate(plate: String): List<File> {
        val files = (1..2).map { jpeg(vm.newPhotoFile(), "$it") }
        compose.runOnUiThread { files.forEach(vm::addPhoto) }
        waitFor(compose.mainClock) { !vm.recognizing }
        compose.onNode(hasText("Rendszám") and hasSetTextAction()).performTextReplacement(plate)
        return files
    }

    private fun saveForLater() {
        click("Mentés későbbre")
        // The wait ends when exactly one batch is queued.
        waitFor(compose.mainClock) { vm.queue.batches.size == 1 }
    }

    /** Answers the camera app's intent as it would: a JPEG written to the address it was given. */
    private fun answerCamera() {
        // The camera screen may be composed by a recomposer that a thumbnail's effect drives from its
        // decoding thread (the test rule runs effects unconfined): wait for the intent, not for idle.
        lateinit var started: ShadowActivity.IntentForResult
        // Each call to nextStartedActivityForResult takes the next intent, so also captures it the
        // moment it turns up.
        waitFor(compose.mainClock) { shadowOf(compose.activity).nextStartedActivityForResult?.also { started = it } != null }
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, started.intent.action)
        val uri = started.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        app.contentResolver.openOutputStream(uri)!!.use { it.write(jpeg(tmp.newFile(), "CAM").readBytes()) }
        // The data is null because the image is already stored at EXTRA_OUTPUT.
        shadowOf(compose.activity).receiveResult(started.intent, Activity.RESULT_OK, null)
    }

    @Test
    fun takesPhotosWithTheCamera() {
        // With the permission granted up front, no permission dialog gets in the way of the camera
        // intent.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        click("Fénykép készítése")
        answerCamera()
        waitFor(compose.mainClock) { vm.photos.size == 1 }
        click("Újabb fénykép")
        answerCamera()
        waitFor(compose.mainClock) { vm.photos.size == 2 }
        compose.onNodeWithText("Fotók (2)").assertExists()
        assertEquals(2, compose.onAllNodes(hasContentDescription("Töröl")).fetchSemanticsNodes().size)
        // Every stored photo is non-empty and decodes to a thumbnail.
        assertTrue(vm.photos.all { it.file.length() > 0 && loadThumbnail(it.file, 400) != null })
    }

    @Test
    fun thumbnailsAreSampledAndTurnedByExif() {
        val photo = jpeg(tmp.newFile("p.jpg"), width = 2000, height = 1000)
        // A 2000×1000 image asked for at 400 comes back as 500×250, a quarter of each side.
        assertEquals(listOf(500, 250), loadThumbnail(photo, 400)!!.let { listOf(it.width, it.height) })
        ExifInterface(photo.path).apply { setAttribute(ExifInterface.TAG_ORIENTATION, "${ExifInterface.ORIENTATION_ROTATE_90}"); saveAttributes() }
        // After EXIF rotation by 90°, the same sampling gives swapped sides, 250×500.
        assertEquals(listOf(250, 500), loadThumbnail(photo, 400)!!.let { listOf(it.width, it.height) })
        // An empty file gives null instead of throwing.
        assertEquals(null, loadThumbnail(tmp.newFile("empty.jpg"), 400))
    }

    @Test
    fun deniedCameraShowsThePermissionDialog() {
        click("Fénykép készítése")
        compose.waitForIdle()
        val request = shadowOf(compose.activity).lastRequestedPermission
        // The test sends the denial to the activity itself, in reply to the request the shadow
        // recorded.
        compose.activity.onRequestPermissionsResult(
            request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED),
        )
        compose.onNodeWithText("Kameraengedély szükséges").assertExists()
        assertTrue(vm.photos.isEmpty())
    }

    @Test
    fun addsPhotosFromTheGallery() {
        val big = Uri.fromFile(jpeg(tmp.newFile("big.jpg"), width = 6000, height = 4000))
        val small = Uri.fromFile(jpeg(tmp.newFile("small.jpg")))
        val broken = Uri.fromFile(tmp.newFile("broken.jpg").apply { writeText("not an image") })
        click("Hozzáadás galériából")
        compose.waitForIdle()
        val started = shadowOf(compose.activity).nextStartedActivityForResult
        // The picker returns several items as ClipData, the same as a multi-select gallery does.
        // The broken file sits between the two images.
        val picked = Intent().apply {
            clipData = ClipData.newRawUri(null, big).apply { addItem(ClipData.Item(broken)); addItem(ClipData.Item(small)) }
        }
        shadowOf(compose.activity).receiveResult(started.intent, Activity.RESULT_OK, picked)
        // The broken file is skipped and counted, and the two good images keep their order.
        waitFor(compose.mainClock) { shown("1 képet nem sikerült beolvasni.") }
        assertEquals(2, vm.photos.size)
        val first = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(vm.photos[0].file.path, first)
        // 6000×4000 is stored at 4032×2688, the same 3:2 ratio, as a JPEG.
        assertEquals(listOf(4032, 2688, "image/jpeg"), listOf(first.outWidth, first.outHeight, first.outMimeType))
        assertEquals(900, BitmapFactory.decodeFile(vm.photos[1].file.path).width)
    }

    @Test
    fun editsThePlateRemovesAPhotoAndDiscards() {
        val files = photosWithPlate("abc-123")
        // The plate entered in lower case is shown in upper case.
        compose.onNode(hasText("ABC-123") and hasSetTextAction()).assertExists()
        compose.onAllNodes(hasContentDescription("Töröl"))[0].performClick()
        compose.onNodeWithText("Fotók (1)").assertExists()
        // Removing a photo also deletes its file.
        assertFalse(files[0].exists())
        // The first "Eldobás" is the screen button. Once the dialog is open, index 1 is its
        // confirm button.
        compose.onAllNodes(hasText("Eldobás"))[0].performClick()
        compose.onNodeWithText("Fotók eldobása?").assertExists()
        compose.onAllNodes(hasText("Eldobás"))[1].performClick()
        compose.onNodeWithText("Fotók").assertExists()
        assertFalse(files[1].exists())
        // Discarding deletes every file and clears the plate.
        assertEquals("", vm.plate)
    }

    @Test
    fun savesForLaterAndShowsTheCard() {
        photosWithPlate("abc-123")
        saveForLater()
        val root = File(app.filesDir, "upload_queue")
        val batch = vm.queue.batches.single()
        assertEquals("ABC-123", batch.plate)
        assertTrue(File(root, "queue.json").exists())
        // Each batch has a folder named by its id, holding the photos copied under numbered names,
        // next to queue.json.
        assertEquals(listOf("001.jpg", "002.jpg"), File(root, batch.id).list()!!.sorted())
        compose.onNodeWithText("Feltöltésre vár: 1 autó, 2 kép").assertExists()
        compose.onNodeWithText("ABC-123 · 2 kép").assertExists()
        compose.onNodeWithText("Fotók").assertExists()
        assertTrue(vm.photos.isEmpty() && vm.plate.isEmpty())
        freshProcess()
        // After a fresh process, UploadQueue.get reloads from disk a batch list equal to the saved
        // one.
        assertEquals(listOf(batch), UploadQueue.get(app).batches.toList())
    }

    @Test
    fun aPhotoAddedWhileSavingStaysForTheNextCar() {
        val saved = photosWithPlate("ABC-123")
        val next = jpeg(vm.newPhotoFile())
        // The gallery hands on a photo while the batch is being copied into the queue.
        compose.runOnUiThread { vm.saveForLater(); vm.addPhoto(next) }
        waitFor(compose.mainClock) { vm.queue.batches.size == 1 && !vm.recognizing }
        assertEquals(2, vm.queue.batches.single().files.size)
        assertEquals(listOf(next), vm.photos.map { it.file })
        // The save deletes only the photos it took in. The new one stays as the single photo for
        // the next car.
        assertTrue(next.exists() && saved.none { it.exists() } && vm.plate.isEmpty())
    }

    @Test
    fun deletesASavedBatch() {
        photosWithPlate("ABC-123")
        saveForLater()
        val dir = File(app.filesDir, "upload_queue/${vm.queue.batches.single().id}")
        // The card's delete control is the clickable sibling of the card's text.
        compose.onAllNodes(hasClickAction() and hasAnySibling(hasText("ABC-123 · 2 kép")))[0].performClick()
        compose.onNodeWithText("Mentett képek törlése?").assertExists()
        compose.onNodeWithText("Törlés").performClick()
        assertTrue(vm.queue.batches.isEmpty())
        // Deleting the batch also removes its folder.
        assertFalse(dir.exists())
        assertFalse(shown("Feltöltésre vár"))
    }

    /** Wi-Fi comes up: the shadow's state, and the callbacks that apps (and WorkManager) listen on. */
    private fun online() {
        val cm = app.getSystemService(ConnectivityManager::class.java)!!
        shadowOf(cm).setActiveNetworkInfo(
            ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true),
        )
        val caps = ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        }
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
        // Every registered callback gets onAvailable and then onCapabilitiesChanged for the active
        // network.
        shadowOf(cm).networkCallbacks.forEach { it.onAvailable(cm.activeNetwork!!); it.onCapabilitiesChanged(cm.activeNetwork!!, caps) }
    }

    @Test
    fun uploadAndRetryStopAtTheLicence() {
        // The network is brought up before any upload is tried.
        online()
        photosWithPlate("ABC-123")
        // The button label counts the photos. Without a licence the upload is refused and the
        // photos stay.
        click("2 kép feltöltése a NAS-ra")
        compose.onNodeWithText("❌ Nincs aktivált licenc.").assertExists()
        assertEquals(2, vm.photos.size)
        saveForLater()
        click("Feltöltés újrapróbálása")
        waitFor(compose.mainClock) { vm.queue.lastMessage != null }
        // A manual retry from the queue card ends with the licence message, and the batch is still
        // queued.
        compose.onNodeWithText("Nincs aktivált licenc.").assertExists()
        assertEquals(1, vm.queue.batches.size)
    }

    @Test
    fun workerRetriesWhileTheBatchRemains() {
        online()
        photosWithPlate("ABC-123")
        saveForLater()
        // get() blocks on the WorkManager future, and single() requires exactly one job under that
        // unique name.
        fun work() = WorkManager.getInstance(app).getWorkInfosForUniqueWork("rnz-upload-queue").get().single()
        // Retried: run once and waiting again.
        waitFor(compose.mainClock) { work().let { it.runAttemptCount == 1 && it.state == WorkInfo.State.ENQUEUED } }
        // The worker's failed run left the licence message in the queue and kept the batch.
        assertEquals("Nincs aktivált licenc.", vm.queue.lastMessage)
        assertEquals(1, vm.queue.batches.size)
    }
}
