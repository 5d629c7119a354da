/*
 * Keeps a persistent queue of photo batches that could not be uploaded: each batch's photos are
 * copied into their own folder under the app's files directory, and the batch list is rewritten to
 * a JSON index after every change. The batch list and status fields are Compose state, so UI code
 * can observe them directly. enqueue copies the photos, records the batch, saves the index and
 * schedules a unique WorkManager job. processAll walks the batches on the main dispatcher, uploads
 * each one, deletes photos that were sent and stops at the first failure. A single shared instance
 * is obtained through get.
 */
package hu.lorvivio.servicephoto

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import java.io.File
import java.util.Date
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * A nem sikerült feltöltések sorba kerülnek ahelyett, hogy elvesznének.
 * A WorkManager a háttérben újrapróbálja, amint visszatér a kapcsolat.
 */
class UploadQueue private constructor(context: Context) {

    private val appContext = context.applicationContext
    /**
     * The queue folder is created on construction; each batch gets a subfolder named by its id,
     * and the JSON index sits beside those subfolders.
     */
    private val root = File(appContext.filesDir, "upload_queue").apply { mkdirs() }
    private val index = File(root, "queue.json")

    val batches: SnapshotStateList<QueuedBatch> = mutableStateListOf<QueuedBatch>()
    /**
     * Counts the file names recorded in the batches, not the files actually present on disk.
     */
    val totalPhotos: Int get() = batches.sumOf { it.files.size }

    var uploading by mutableStateOf(false)
        private set
    var progressText by mutableStateOf<String?>(null)
        private set
    var lastMessage by mutableStateOf<String?>(null)
        private set

    /**
     * Runs after root, index and batches above it are initialised, because initialisers execute in
     * declaration order.
     */
    init { load() }

    /** Hálózat (nem feltétlenül internet). */
    val isOnline: Boolean
        get() {
            val cm = appContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val caps = cm.getNetworkCapabilities(cm.activeNetwork) ?: return false
            // Wi-Fi or Ethernet counts as online even without the internet capability, so a
            // local-only network passes this check.
            return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) ||
                    caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                    caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
        }

    /** A fotókat a sor saját mappájába másoljuk. */
    suspend fun enqueue(plate: String, photos: List<File>, captured: Long, error: String?) {
        // The random id names the batch folder and is the key that remove and replace match on.
        val id = UUID.randomUUID().toString()
        val names = withContext(Dispatchers.IO) {
            val dir = File(root, id).apply { mkdirs() }
            photos.mapIndexed { i, source ->
                // Sorszámozva másolunk: a sorrend megmarad, még ha az eredeti nevek egyediek is.
                val name = "%03d.jpg".format(i + 1)
                source.copyTo(File(dir, name), overwrite = true)
                name
            }
        }
        // Ha már egy sikertelen próbálkozás után kerül a sorba, az egy próbálkozásnak számít.
        batches += QueuedBatch(id, plate, captured, names, error, if (error == null) 0 else 1)
        // The index is persisted before the job is scheduled.
        save()
        schedule(appContext)
    }

    fun remove(batch: QueuedBatch) {
        // The folder is deleted first, then the batch is dropped from the list and the index is
        // rewritten.
        File(root, batch.id).deleteRecursively()
        batches.removeAll { it.id == batch.id }
        save()
    }

    /**
     * Végigmegy a sorban. Bizonylatonként törli a kész fotókat, így félbeszakadt
     * feltöltésnél se lesz duplázás. Igazzal tér vissza, ha maradtak elakadt tételek.
     */
    suspend fun processAll(): Boolean = withContext(Dispatchers.Main) {
        // The uploading flag stops a second call from starting while an earlier one is suspended
        // in an upload. The call returns true while batches remain and false when the queue is
        // empty.
        if (uploading || batches.isEmpty()) return@withContext batches.isNotEmpty()
        if (!isOnline) {
            lastMessage = "Nincs hálózat – a feltöltés automatikusan indul, ha visszajön a kapcsolat."
            return@withContext true
        }
        val config = SettingsStore(appContext).config()
        // A non-null message from the license check aborts the run and keeps the queue.
        LicenseStore(appContext).checkBeforeUpload(config.host)?.let {
            lastMessage = it
            return@withContext true
        }

        uploading = true
        lastMessage = null
        try {
            // Iterates over a copy because remove and replace change batches. Looking each batch
            // up again by id skips any batch removed while an earlier upload was suspended.
            for (snapshot in batches.toList()) {
                val batch = batches.firstOrNull { it.id == snapshot.id } ?: continue
                val dir = File(root, batch.id)
                // Missing files are dropped here, so the indices collected in done refer to
                // positions in this filtered list.
                val files = batch.files.map { File(dir, it) }.filter { it.exists() }
                // A batch with no photos left on disk is simply discarded.
                if (files.isEmpty()) { remove(batch); continue }

                progressText = "Feltöltés: ${batch.plate} – ${files.size} kép"
                val done = mutableSetOf<Int>()
                try {
                    // Each Int the uploader reports through the callback is recorded as a finished
                    // position in files.
                    makeUploader(config).uploadPhotos(files, batch.plate, Date(batch.captured)) { done += it }
                    remove(batch)
                } catch (e: Exception) {
                    // A már felment fotókat a sorból is levesszük, hogy a következő
                    // próbálkozás ne töltse fel őket újra.
                    // NonCancellable: also when the worker is cancelled mid-upload.
                    withContext(NonCancellable + Dispatchers.IO) {
                        for (i in done) files[i].delete()
                    }
                    // Example: with four files and done = {0, 1}, the batch keeps "003.jpg" and
                    // "004.jpg" and its attempts rise by one. Later batches wait for the next run.
                    replace(batch.copy(
                        files = files.filterIndexed { i, _ -> i !in done }.map { it.name },
                        lastError = e.message ?: e.javaClass.simpleName,
                        attempts = batch.attempts + 1,
                    ))
                    lastMessage = "A feltöltés nem sikerült: ${e.message ?: e.javaClass.simpleName}"
                    return@withContext true
                }
            }
            // Reached only when every batch uploaded or was discarded.
            lastMessage = "✅ Minden várakozó kép feltöltve."
            return@withContext false
        } finally {
            // Runs on success, failure and cancellation alike, so the UI never stays stuck in the
            // uploading state.
            uploading = false
            progressText = null
        }
    }

    private fun replace(batch: QueuedBatch) {
        val i = batches.indexOfFirst { it.id == batch.id }
        // If the batch was removed in the meantime, only the index is rewritten.
        if (i >= 0) batches[i] = batch
        save()
    }

    private fun load() {
        if (!index.exists()) return
        // A parse failure is swallowed, and any batches read before the failure stay in the list.
        runCatching {
            val array = JSONArray(index.readText())
            for (i in 0 until array.length()) {
                val o = array.getJSONObject(i)
                val files = o.getJSONArray("files").let { fa ->
                    List(fa.length()) { fa.getString(it) }
                }
                batches += QueuedBatch(
                    id = o.getString("id"),
                    plate = o.getString("plate"),
                    captured = o.getLong("captured"),
                    files = files,
                    lastError = o.optString("lastError").takeIf { o.has("lastError") && !o.isNull("lastError") },
                    attempts = o.optInt("attempts"),
                )
            }
        }
    }

    private fun save() {
        val array = JSONArray()
        batches.forEach { b ->
            array.put(JSONObject()
                .put("id", b.id)
                .put("plate", b.plate)
                .put("captured", b.captured)
                .put("files", JSONArray(b.files))
                .put("lastError", b.lastError ?: JSONObject.NULL)
                .put("attempts", b.attempts))
        }
        // The index is written to a temporary file and then renamed over queue.json, so an
        // interrupted write leaves the previous index in place.
        val tmp = File(root, "queue.json.tmp")
        tmp.writeText(array.toString())
        tmp.renameTo(index)
    }

    companion object {
        private const val WORK_NAME = "rnz-upload-queue"

        @Volatile private var instance: UploadQueue? = null
        /**
         * Double-checked locking on the volatile field creates only one instance. Because the
         * constructor keeps only the application context, the instance holds no Activity.
         */
        fun get(context: Context): UploadQueue = instance ?: synchronized(this) {
            instance ?: UploadQueue(context).also { instance = it }
        }

        /**
         * Háttérmunka a WorkManagerben: hálózati kapcsolat esetén fut le, és
         * sikertelenségnél újrapróbálkozik.
         */
        fun schedule(context: Context) {
            // The job runs only with a connected network, and it is retried with linear backoff
            // starting at five minutes.
            val work = OneTimeWorkRequest.Builder(UploadWorker::class.java)
                .setConstraints(Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build())
                .setBackoffCriteria(BackoffPolicy.LINEAR, 5, TimeUnit.MINUTES)
                .build()
            // APPEND_OR_REPLACE runs this request after one that is pending or already running, so
            // a batch enqueued during a run's pass gets a pass of its own.
            WorkManager.getInstance(context).enqueueUniqueWork(
                WORK_NAME, ExistingWorkPolicy.APPEND_OR_REPLACE, work)
        }
    }
}
