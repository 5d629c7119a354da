/*
 * Lists the top-level folders (plates) from a NAS browser, flattens each plate's day folders into
 * one photo list, and loads thumbnails and full images as bitmaps. start opens the connection on a
 * main-thread scope and publishes plates, loading and error as Compose state. photos, thumbnail
 * and full are suspend calls that share one four-permit semaphore, so at most four browser calls
 * run at once. Thumbnails are kept in a byte-sized LRU cache, and decoding runs on the default
 * dispatcher. dispose cancels the scope and then closes the browser in a separate non-cancellable
 * scope.
 */
package hu.lorvivio.servicephoto

import android.app.Application
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import android.util.Log
import android.util.LruCache
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

/**
 * NAS-alapú képlista és memóriagyorsítótár.
 */
class PhotoBrowserViewModel(app: Application) {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private val browser = makeBrowser(SettingsStore(app).config())

    /** Egyszerre legfeljebb ennyi hálózati hívás fusson. */
    private val limiter = Semaphore(4)

    // Előnézetek memóriagyorsítótára, a méret bájtban számolva.
    private val thumbs = object : LruCache<String, Bitmap>((Runtime.getRuntime().maxMemory() / 8).toInt()) {
        override fun sizeOf(key: String, value: Bitmap): Int = value.byteCount
    }
    /**
     * Set only after open succeeds, so a failed start can be retried without force.
     */
    private var opened = false
    var plates by mutableStateOf<List<NasEntry>>(emptyList()); private set
    var loading by mutableStateOf(false); private set
    var error by mutableStateOf<String?>(null); private set

    /**
     * Without force, a call after a successful open does nothing. With force, the old connection
     * is closed first and any error from close is ignored.
     */
    fun start(force: Boolean = false) {
        if (opened && !force) return
        scope.launch {
            loading = true
            try {
                if (force) runCatching { browser.close() }
                browser.open()
                opened = true
                plates = browser.list("").filter { it.isDirectory }
                error = null
            } catch (e: Exception) {
                error = e.message ?: "Nem sikerült kapcsolódni a NAS-hoz."
            } finally {
                loading = false
            }
        }
    }

    /** A rendszám alatti napmappák képeit egyetlen listába laposítja. */
    suspend fun photos(plate: String): List<NasPhoto> {
        // Each listing holds a permit only during the call itself. Day folders are listed one
        // after another, newest name first, and files within a day are sorted by ascending name.
        return limiter.withPermit { browser.list(plate) }
            .filter { it.isDirectory }
            .sortedByDescending { it.name }
            .flatMap { day ->
                limiter.withPermit { browser.list("$plate/${day.name}") }
                    .filter { it.isImage }
                    .sortedBy { it.name }
                    .map { file ->
                        NasPhoto("$plate/${day.name}/${file.name}", file.name, day.name)
                    }
            }
    }

    /** Előnézet betöltése; a decode háttérszálon fut. */
    suspend fun thumbnail(path: String): Bitmap? {
        // A memória-gyorsítótárat a letöltés előtt kérdezzük.
        thumbs.get(path)?.let { return it }
        // Legfeljebb háromszor próbálkozunk, minden próba után egyre hosszabb várakozással.
        repeat(3) { attempt ->
            try {
                // Each attempt downloads again, because only successfully decoded bitmaps are
                // cached.
                val bytes = limiter.withPermit { browser.thumbnail(path) }
                withContext(Dispatchers.Default) { decode(bytes, 400) }
                    ?.also { thumbs.put(path, it) }
                    ?.let { return it }
            } catch (e: CancellationException) {
                // Cancellation is rethrown so it ends the retry loop instead of being logged as a
                // failed attempt.
                throw e
            } catch (e: Exception) {
                Log.w("RNZ", "Előnézet ($path), ${attempt + 1}. próba: ${e.message}")
            }
            // Runs after every failed or undecodable attempt, including the last, waiting 700,
            // 1400 and then 2100 ms before null is returned.
            delay(700L * (attempt + 1))
        }
        return null
    }

    /** Az eredeti kép letöltése és decode-ja. */
    @Throws(NasException::class)
    suspend fun full(path: String): Bitmap {
        val bytes = limiter.withPermit { browser.download(path) }
        // lowMemory selects RGB_565, which uses half the bytes per pixel of the default ARGB_8888.
        return withContext(Dispatchers.Default) { decode(bytes, 1_800, lowMemory = true) }
            ?: throw NasException("A kép nem nyitható meg.")
    }

    companion object {
        /**
         * For example, "abc-123" becomes "ABC123".
         */
        fun normalized(s: String): String =
            s.uppercase().filter { it.isLetterOrDigit() }

        /**
         * If the text does not parse as yyyy-MM-dd, the input is returned unchanged.
         */
        fun dayTitle(day: String): String = runCatching {
            SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(day)
                ?.let { SimpleDateFormat("yyyy. MMMM d., EEEE", Locale("hu", "HU")).format(it) }
        }.getOrNull() ?: day

        /** A képet a kért legkisebb oldalhoz mintavételezve nyitja meg, és az EXIF szerint elforgatja. */
        fun decode(bytes: ByteArray, minSide: Int, lowMemory: Boolean = false): Bitmap? {
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
            // The bounds pass allocates no pixels. A non-positive width means the bytes are not a
            // decodable image.
            if (bounds.outWidth <= 0) return null
            var sample = 1
            // Doubles the sample while the shorter side would still be at least minSide. For
            // 4000x3000 with minSide 400, the sample goes 1, 2, 4 and stops because 3000/8 = 375,
            // giving 1000x750.
            while (minOf(bounds.outWidth, bounds.outHeight) / (sample * 2) >= minSide) sample *= 2
            val options = BitmapFactory.Options().apply {
                inSampleSize = sample
                if (lowMemory) inPreferredConfig = Bitmap.Config.RGB_565
            }
            val scaled = BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options)
                ?: return null
            // If the EXIF data cannot be read, no rotation is applied. Flip and transpose
            // orientations also map to 0.
            val rotation = runCatching {
                when (ExifInterface(bytes.inputStream())
                    .getAttributeInt(ExifInterface.TAG_ORIENTATION,
                        ExifInterface.ORIENTATION_NORMAL)) {
                    ExifInterface.ORIENTATION_ROTATE_90 -> 90f
                    ExifInterface.ORIENTATION_ROTATE_180 -> 180f
                    ExifInterface.ORIENTATION_ROTATE_270 -> 270f
                    else -> 0f
                }
            }.getOrDefault(0f)
            return if (rotation == 0f) scaled
            else {
                val matrix = Matrix()
                matrix.postRotate(rotation)
                // A 90 or 270 degree rotation swaps width and height. The true flag enables
                // filtering.
                Bitmap.createBitmap(scaled, 0, 0, scaled.width, scaled.height, matrix, true)
            }
        }
    }

    fun dispose() {
        // Cancels any running start and any load launched in this scope.
        scope.cancel()
        // A saját scope már le van állítva, ezért a bezárás külön, megszakíthatatlan scope-ban fut.
        CoroutineScope(Dispatchers.IO + NonCancellable).launch { runCatching { browser.close() } }
    }
}
