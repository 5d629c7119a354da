/*
 * Talks to a NAS through its FileStation web API at one endpoint, keeping a single session id in
 * sid between login and logout. testConnection and uploadPhotos each open their own session, and
 * uploadPhotos logs out in a finally block. The browser methods instead rely on open to log in and
 * close to log out. Every JSON request goes through call, which form-encodes the parameters, adds
 * the session id when asked and turns an unsuccessful reply into a NasException via check. list,
 * download and thumbnail run inside relogging, which logs in again under a mutex and retries once.
 */
package hu.lorvivio.servicephoto

import java.io.File
import java.util.Date
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import okhttp3.FormBody
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

/**
 * Synology NAS kliens a FileStation webes API-n (entry.cgi) keresztül:
 * feltöltés, mappalistázás, letöltés és bélyegkép.
 */
class SynologyClient(config: NasConfig) : NasClientBase(config), NasBrowser {

    override suspend fun testConnection() {
        ensureConfigured()
        login()
        logout()
    }

    override suspend fun uploadPhotos(
        files: List<File>,
        plate: String,
        date: Date,
        onUploaded: suspend (Int) -> Unit,
    ): String {
        ensureConfigured()
        // The day part becomes a subfolder under the plate's root folder, and both parts go into
        // each file name.
        val (day, time) = dateParts(date)
        val root = config.absolutePath(plate)
        val dir = "$root/$day"

        login()
        try {
            // force_parent also creates the plate's root folder if it does not exist yet.
            createFolder(root, day)
            // onUploaded gets the zero-based index after each file. If an upload throws, the
            // remaining files are not sent, but logout still runs.
            files.forEachIndexed { index, file ->
                upload(file, fileName(plate, day, time, index), dir)
                onUploaded(index)
            }
        } finally {
            // logout swallows its own errors, so it cannot replace an exception thrown by the
            // upload loop.
            logout()
        }
        return dir
    }

    // -- munkamenet -------------------------------------------------------

    private suspend fun login() {
        // No session exists yet, so call runs without requireSid. A reply without a non-empty
        // data.sid is rejected with a NasException.
        val sid = call(
            listOf(
                "api" to "SYNO.API.Auth",
                "version" to "6",
                "method" to "login",
                "account" to config.user,
                "passwd" to config.password,
                "session" to "FileStation",
                "format" to "sid",
            ),
        ).optJSONObject("data")?.optString("sid")?.takeIf { it.isNotEmpty() }
            ?: throw NasException("\u00c9rv\u00e9nytelen v\u00e1lasz a NAS-t\u00f3l. Ellen\u0151rizd a NAS t\u00edpus\u00e1t \u00e9s a portot.")
        // sid is only assigned after a usable id came back, so a failed login leaves the previous
        // value untouched.
        this.sid = sid
    }

    private suspend fun logout() {
        // Without a session there is nothing to end, so calling close twice is harmless.
        if (sid == null) return
        // Any logout failure is ignored, and sid is cleared either way.
        runCatching {
            call(
                listOf(
                    "api" to "SYNO.API.Auth",
                    "version" to "6",
                    "method" to "logout",
                    "session" to "FileStation",
                ),
                requireSid = true,
            )
        }
        sid = null
    }

    private suspend fun createFolder(root: String, day: String) {
        // folder_path and name are each sent as a one-element JSON array encoded in a string.
        call(
            listOf(
                "api" to "SYNO.FileStation.CreateFolder",
                "version" to "2",
                "method" to "create",
                "folder_path" to JSONArray(listOf(root)).toString(),
                "name" to JSONArray(listOf(day)).toString(),
                "force_parent" to "true",
            ),
            requireSid = true,
        )
    }

    private suspend fun upload(file: File, fileName: String, dir: String) {
        val activeSid = sid ?: throw NasException("Nincs bejelentkezve a NAS-ra.")
        // The upload is multipart rather than a form, so the session id travels as _sid in the URL
        // query instead of in the body.
        val body = FileMultipartBody(
            listOf(
                "api" to "SYNO.FileStation.Upload",
                "version" to "2",
                "method" to "upload",
                "path" to dir,
                "create_parents" to "true",
                "overwrite" to "false",
            ),
            "file",
            fileName,
            file,
        )
        val request = Request.Builder()
            .url(config.url(endpoint, listOf("_sid" to activeSid)))
            .post(body)
            .build()
        check(json(execute(request)), "SYNO.FileStation.Upload")
    }

    // -- böngésző ----------------------------------------------------------

    override suspend fun open() {
        ensureConfigured()
        login()
    }

    override suspend fun close() = logout()

    override suspend fun list(relativePath: String): List<NasEntry> {
        val root = relogging {
            call(
                listOf(
                    "api" to "SYNO.FileStation.List",
                    "version" to "2",
                    "method" to "list",
                    "folder_path" to absolutePath(config, relativePath),
                    "additional" to "[\"size\",\"time\"]",
                    "limit" to "10000",
                ),
                requireSid = true,
            )
        }
        // A reply without data or files yields an empty list rather than an error.
        val files = root.optJSONObject("data")?.optJSONArray("files") ?: return emptyList()
        val out = mutableListOf<NasEntry>()
        for (i in 0 until files.length()) {
            // Elements that are not objects, or that have no name, are skipped.
            val o = files.optJSONObject(i) ?: continue
            val additional = o.optJSONObject("additional")
            val name = o.optString("name").takeIf { it.isNotEmpty() } ?: continue
            val isDir = o.optBoolean("isdir", false)
            // If additional is present but lacks size, optLong yields 0. If additional is missing
            // entirely, the size is null.
            val size = additional?.optLong("size")
            // mtime is converted from seconds to milliseconds, so 1700000000 becomes
            // 1700000000000.
            val modified = additional?.optJSONObject("time")?.optLong("mtime")?.times(1000L)
            out.add(NasEntry(name, isDir, size, modified))
        }
        return out
    }

    override suspend fun download(relativePath: String): ByteArray =
        fetchImage(
            params = listOf(
                "api" to "SYNO.FileStation.Download",
                "version" to "2",
                "method" to "download",
                "path" to JSONArray(listOf(absolutePath(config, relativePath))).toString(),
                "mode" to "download",
            ),
            api = "SYNO.FileStation.Download",
        )

    override suspend fun thumbnail(relativePath: String): ByteArray {
        // Ha a bélyegkép nem kérhető le, a teljes fájlt tölti le helyette.
        return try {
            fetchImage(
                params = listOf(
                    "api" to "SYNO.FileStation.Thumb",
                    "version" to "2",
                    "method" to "get",
                    "path" to absolutePath(config, relativePath),
                    "size" to "medium",
                ),
                api = "SYNO.FileStation.Thumb",
            )
        } catch (_: NasException) {
            // Only a NasException triggers the fallback, and any error from download itself
            // propagates.
            download(relativePath)
        }
    }

    private suspend fun fetchImage(params: List<Pair<String, String>>, api: String): ByteArray =
        relogging {
            val activeSid = sid ?: throw NasException("Nincs bejelentkezve a NAS-ra.")
            val request = Request.Builder()
                .url(config.url(endpoint, params + ("_sid" to activeSid)))
                .build()
            val bytes = executeBytes(request)
            val image = ImageBytes.repaired(bytes)
            if (!ImageBytes.looksLikeImage(image)) {
                // Nem kép jött vissza: a válasz JSON-hibakódját jelezzük, ha van ilyen.
                val json = json(String(bytes, Charsets.UTF_8))
                check(json, api)
                throw NasException("\u00c9rv\u00e9nytelen v\u00e1lasz a NAS-t\u00f3l. Ellen\u0151rizd a NAS t\u00edpus\u00e1t \u00e9s a portot.")
            }
            image
        }

    /** 106-os hibakód vagy hiányzó belépés esetén újrabelép, majd megismétli a műveletet. */
    private suspend fun <T> relogging(block: suspend () -> T): T {
        // The sid in use is remembered so that relogin can tell whether another caller has already
        // replaced it.
        val used = sid
        return try {
            if (used == null) relogin(null)
            block()
        } catch (e: NasException) {
            // Retry happens only for errors whose message text equals the code-106 message or the
            // not-logged-in message. Every other NasException propagates.
            if (e.message != NasMessages.synology("", 106) && e.message != "Nincs bejelentkezve a NAS-ra.") throw e
            relogin(used)
            // The block is retried only once, and a second failure propagates to the caller.
            block()
        }
    }

    // -- JSON kérés alap ----------------------------------------------------

    private suspend fun call(
        params: List<Pair<String, String>>,
        requireSid: Boolean = false,
    ): JSONObject {
        val all = params.toMutableList()
        // Here a missing session raises the not-logged-in message, which relogging recognises and
        // answers with a new login.
        if (requireSid) all.add("_sid" to (sid ?: throw NasException("Nincs bejelentkezve a NAS-ra.")))

        val form = FormBody.Builder()
        // Keys and values are encoded by NasConfig.encode and then added as already-encoded pairs.
        all.forEach { (key, value) -> form.addEncoded(NasConfig.encode(key), NasConfig.encode(value)) }
        val request = Request.Builder().url(config.url(endpoint)).post(form.build()).build()

        // first throws if no api parameter is present, and every caller here supplies one.
        val api = params.first { it.first == "api" }.second
        return check(json(execute(request)), api)
    }

    private val endpoint = "/webapi/entry.cgi"

    private fun check(json: JSONObject, api: String): JSONObject {
        // A missing success flag counts as failure, and a missing error code becomes -1.
        if (!json.optBoolean("success", false)) {
            val code = json.optJSONObject("error")?.optInt("code", -1) ?: -1
            throw NasException(NasMessages.synology(api, code))
        }
        return json
    }

    private var sid: String? = null
    private val loginMutex = Mutex()

    /** Szükség esetén újrabelép (egyszerre csak egy szál), óvatosan dedup-olva. */
    private suspend fun relogin(failedSid: String?) {
        loginMutex.withLock {
            // Waiting callers re-check sid after taking the lock. For example, if two lists fail
            // with session A, the first logs in and gets B. The second then sees B differs from A
            // and skips its login.
            if (sid == null || sid == failedSid) login()
        }
    }
}
