package hu.lorvivio.servicephoto

import android.app.Application
import android.content.Context
import android.graphics.Bitmap
import android.graphics.ImageDecoder
import android.net.Uri
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.io.File
import java.util.Date
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Állapotkezelő a fő képernyőhöz:
 * a készített fényképek listája, a felismert/szerkesztett rendszám
 * és a feltöltés.
 */
class MainViewModel(app: Application) : AndroidViewModel(app) {

    val settings = SettingsStore(app)
    val license = LicenseStore(app)
    val queue = UploadQueue.get(app)

    /** A még fel nem töltött, helyi JPEG-ek. */
    val photos = mutableStateListOf<PhotoItem>()

    /** Az automatikus olvasás szerinti rendszám-jelöltek (csak ajánlás). */
    val candidates = mutableStateListOf<String>()

    var plate by mutableStateOf("")
    var status by mutableStateOf("")
    /** Hány képen fut még a rendszám-felismerés (0 = kész). */
    var recognizingCount by mutableIntStateOf(0)
        private set
    val recognizing: Boolean get() = recognizingCount > 0
    var uploading by mutableStateOf(false)
        private set
    var uploadedCount by mutableIntStateOf(0)
        private set
    var uploadTotal by mutableIntStateOf(0)
        private set

    /**
     * Created up front so that files from newPhotoFile always have an existing folder.
     */
    private val photoDir = File(app.cacheDir, "photos").apply { mkdirs() }
    private var firstPhotoTime: Long? = null

    fun newPhotoFile(): File = File(photoDir, "${UUID.randomUUID()}.jpg")

    /** Új fényképet rögzít, és elindítja rajta a rendszám-felismerést. */
    fun addPhoto(file: File) {
        // Set only for the first photo after a reset, so it marks the start of the current car.
        if (photos.isEmpty()) firstPhotoTime = System.currentTimeMillis()
        photos.add(PhotoItem(file))
        status = ""
        // Incremented before the launch, so recognizing is already true when addPhoto returns.
        recognizingCount++
        viewModelScope.launch {
            // The reading of a photo removed, discarded or sent meanwhile is dropped, so it fills
            // nothing in for the next car.
            val found = try {
                PlateRecognizer.recognize(getApplication<Application>(), file)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                emptyList()
            }.takeIf { PhotoItem(file) in photos }.orEmpty()
            // Keeps the order in which candidates were found and skips duplicates.
            for (c in found) if (c !in candidates) candidates.add(c)
            // Auto-kitöltés: csak üres rendszámot tölt ki, a kézi szerkesztést
            // nem írja felül.
            if (cleanPlate.isEmpty() && found.isNotEmpty()) plate = found.first()
            recognizingCount--
            // Nincs több képen aktív olvasás, de a rendszám még üres? A felhasználó
            // mondja meg, ne maradjon sötét.
            if (recognizingCount == 0 && photos.isNotEmpty() && cleanPlate.isEmpty())
                status = "Egyik képen sem sikerült rendszámot felismerni. Írd be kézzel."
        }
    }

    /**
     * Galériából választott fotókat alakít JPEG-gé, és a kamerás
     * képekhez hasonlóan felveszi őket.
     */
    fun addFromGallery(uris: List<Uri>) {
        if (uris.isEmpty()) return
        viewModelScope.launch {
            var failed = 0
            for (uri in uris) {
                // Decoding runs off the main thread one file at a time; addPhoto then runs back on
                // the main thread in the selected order.
                val file = withContext(Dispatchers.IO) { convertToJpeg(uri) }
                if (file != null) addPhoto(file) else failed++
            }
            if (failed > 0) status = "$failed képet nem sikerült beolvasni."
        }
    }

    /** Dekódolja és JPEG-mé alakítja a galéria-képet. IO-szálon fut. */
    private fun convertToJpeg(uri: Uri): File? = try {
        val source = ImageDecoder.createSource(getApplication<Application>().contentResolver, uri)
        val bitmap = ImageDecoder.decodeBitmap(source) { decoder, info, _ ->
            decoder.allocator = ImageDecoder.ALLOCATOR_SOFTWARE
            // A nagy felbontású képeket 4032 px-es hosszabb oldalra kicsinyítjük.
            val side = maxOf(info.size.width, info.size.height)
            // Example: 6000×4000 gives f = 0.672, so the target is 4032×2688; smaller images keep
            // their size.
            if (side > 4032) {
                val f = 4032f / side
                decoder.setTargetSize(
                    (info.size.width * f).roundToInt(),
                    (info.size.height * f).roundToInt()
                )
            }
        }
        val file = newPhotoFile()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        // The file is already written here, so the pixel memory can be released.
        bitmap.recycle()
        file
    } catch (e: Exception) { null }

    fun removePhoto(item: PhotoItem) {
        photos.remove(item)
        item.file.delete()
    }

    fun resetAll() {
        firstPhotoTime = null
        // The files are deleted before the list is cleared, so no JPEG is left in the cache.
        photos.forEach { it.file.delete() }
        photos.clear()
        plate = ""
        candidates.clear()
        status = ""
    }

    /** Új autóhoz ürít mindent, de az utolsó állapotüzenetet és a küldés közben felvett képeket megtartja. */
    private fun resetForNextCar(sent: List<PhotoItem>) {
        // resetAll clears the status, so it is saved and restored.
        val last = status
        // Photos added while the batch was being sent are not in it: resetAll leaves their files.
        val added = photos.filter { it !in sent }
        photos.removeAll(added)
        resetAll()
        photos.addAll(added)
        status = last
    }

    /** Tisztított rendszám. */
    val cleanPlate: String get() = PlateRules.sanitize(plate)

    /**
     * Feltöltés a szerverre. Ha nincs hálózat, vagy a feltöltés nem sikerül,
     * a képek a helyi sorba kerülnek.
     */
    fun upload() {
        val plate = cleanPlate
        val snapshot = photos.toList()
        // Returns without a message if there are no photos, the cleaned plate is shorter than 4
        // characters, or an upload is already running.
        if (snapshot.isEmpty() || plate.length < 4 || uploading) return

        val config = settings.config()
        // A helyi licenc-ellenőrzés hibája esetén nem töltünk fel.
        val block = license.checkBeforeUpload(config.host)
        if (block != null) {
            status = "❌ $block"
            return
        }
        if (!queue.isOnline) {
            saveForLater("Nem volt hálózat a fotózáskor.")
            return
        }
        // Every photo of this car is dated by the first shot; if that time is missing, the current
        // time is used.
        val created = firstPhotoTime ?: System.currentTimeMillis()
        uploading = true
        uploadedCount = 0
        uploadTotal = snapshot.size
        status = "Feltöltés…"
        viewModelScope.launch {
            try {
                val result = makeUploader(config).uploadPhotos(
                    snapshot.map { it.file }, plate, Date(created)
                ) { index ->
                    // minden sikeresen feltöltött kép kikerül a listából és számlálódik
                    photos.remove(snapshot[index])
                    snapshot[index].file.delete()
                    uploadedCount++
                }
                status = "✅ ${snapshot.size} kép feltöltve ide:\n$result"
                resetForNextCar(snapshot)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                val reason = e.message ?: e.javaClass.simpleName
                // A még fel nem töltött képek a helyi sorba kerülnek.
                val remaining = snapshot.filter { it in photos }
                try {
                    queue.enqueue(plate, remaining.map { it.file }, created, reason)
                    status = "📥 A feltöltés nem sikerült ($reason).\n${remaining.size} kép elmentve a telefonon, " +
                        "később automatikusan feltöltöm. Fotózhatod a következő autót."
                    resetForNextCar(snapshot)
                } catch (e2: Exception) {
                    // No reset here, so the photos and plate stay on screen and the upload can be
                    // retried.
                    status = "❌ $reason\nA képeket a telefonra sem sikerült elmenteni: ${e2.message}"
                }
            } finally {
                // Runs on success, failure and cancellation alike, so a new upload is never
                // blocked.
                uploading = false
            }
        }
    }

    /**
     * Helyben elmenti a képeket a feltöltési sorba, hogy a kapcsolat
     * visszatérésekor automatikusan feltöltődjenek.
     */
    fun saveForLater(error: String? = null) {
        val plate = cleanPlate
        val snapshot = photos.toList()
        if (snapshot.isEmpty() || plate.length < 4) return
        val created = firstPhotoTime ?: System.currentTimeMillis()
        viewModelScope.launch {
            try {
                queue.enqueue(plate, snapshot.map { it.file }, created, error)
                status = "📥 $plate: ${snapshot.size} kép elmentve, a kapcsolat " +
                    "visszatérésekor automatikusan feltöltöm."
                resetForNextCar(snapshot)
            } catch (e: Exception) {
                status = "❌ A képeket nem sikerült elmenteni: ${e.message}"
            }
        }
    }

    /** Feldolgozza a feltöltési sort; szükség esetén háttérfeltöltést ütemez. */
    fun processQueue() {
        // Does not start a coroutine when the queue is empty.
        if (queue.batches.isEmpty()) return
        viewModelScope.launch {
            if (queue.processAll()) UploadQueue.schedule(getApplication<Application>())
        }
    }

    // --- Update állapot ---
    var update by mutableStateOf<AppUpdater.UpdateInfo?>(null)
        private set
    var updateDismissed by mutableStateOf(false)
    /** Null = nincs folyamatban; egyébként 0..1 letöltés-állapot. */
    var updateProgress by mutableStateOf<Float?>(null)
        private set
    var updateMessage by mutableStateOf<String?>(null)   // hiba / halvány visszajelzés
        private set

    /** Kötelező a frissítés, ha a futó verzió régebbi a minVersionCode-nál. */
    val updateMandatory: Boolean
        get() = update?.let { AppUpdater.currentVersionCode(getApplication()) < it.minVersionCode } == true

    /**
     * Frissítés-ellenőrzés. force: kézi keresés; ilyenkor az eltüntetett
     * sáv is visszatér, és visszajelzést kap a felhasználó.
     */
    fun checkUpdate(force: Boolean = false) {
        val ctx = getApplication<Application>()
        // Egy korábbi sikertelen telepítés hibaüzenetét megjeleníti, majd törli.
        ctx.getSharedPreferences("update", Context.MODE_PRIVATE).getString("installError", null)?.let {
            updateMessage = "A telepítés nem sikerült: $it"
            ctx.getSharedPreferences("update", Context.MODE_PRIVATE).edit().remove("installError").apply()
        }
        viewModelScope.launch {
            try {
                val info = AppUpdater.check(ctx, force)
                update = info
                // Only a manual search brings back a dismissed bar.
                if (info != null && force) updateDismissed = false
                // Halvány visszajelzés, hogy a gomb tényleg működött.
                if (force) updateMessage = if (info == null) "✅ A legújabb verziót használod." else null
            } catch (e: AppUpdater.UpdateException) {
                updateMessage = "❌ ${e.message}"   // hiba ne maradjon némán
            }
        }
    }

    /** A frissítési sáv "Frissítés" gombja: letöltés, aztán telepítőlap. */
    fun startUpdate() {
        val info = update ?: return
        val ctx = getApplication<Application>()
        if (!AppUpdater.canInstall(ctx)) {
            updateMessage = "Engedélyezd az „Ismeretlen alkalmazások telepítése” " +
                "beállítást ennél az appnál, majd koppints újra a Frissítésre."
            AppUpdater.openInstallPermissionSettings(ctx)
            return
        }
        // This comes after the permission check, so a repeated tap still opens the permission
        // settings.
        if (updateProgress != null) return   // fut már
        updateMessage = null
        updateProgress = 0f
        viewModelScope.launch {
            try {
                val file = AppUpdater.download(ctx, info) { p ->
                    viewModelScope.launch { updateProgress = p }
                }
                AppUpdater.install(ctx, file)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                updateMessage = "❌ ${e.message ?: "A frissítés nem sikerült."}"
            } finally {
                updateProgress = null
            }
        }
    }

    /** Licenc ellenőrzése a szerveren. */
    fun checkLicenseServer(force: Boolean = false) {
        viewModelScope.launch {
            license.checkServer(settings.config().host, force)
        }
    }
}
