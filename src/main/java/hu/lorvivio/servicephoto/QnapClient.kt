/*
 * Uploads numbered photos into a per-plate, per-day folder on a QNAP NAS, and lets a browser list,
 * download and thumbnail files there, all through CGI calls that carry a session id. Every request
 * needs the sid obtained by login(). uploadPhotos and testConnection log in and out themselves,
 * while browsing expects open() before and close() after. list and fetchImage run inside
 * relogging, which logs in again when the session is missing or expired and retries once;
 * loginLock makes concurrent callers share one new sid. Responses are JSON with a status field,
 * except authLogin.cgi, which is read as XML.
 */
package hu.lorvivio.servicephoto

import java.io.File
import java.util.Base64
import java.util.Date
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import okhttp3.Request
import org.json.JSONObject

/**
 * QNAP File Station kezelés (utilRequest.cgi). Két login mód: WFM2 és authLogin.cgi.
 *
 * utilRequest.cgi funkciók: func=get_list (path, list_mode, start, limit, sort…),
 * func=createdir (dest_folder/dest_path), func=upload (dest_path, overwrite, progress),
 * func=download (isfolder/compress/source_path/source_file/source_total),
 * func=get_thumb (path=mappa, name=fájl, size).
 */
class QnapClient(config: NasConfig) : NasClientBase(config), NasBrowser {

    /**
     * The current session id. Null means not logged in. loginWfm and loginAuth set it, logout
     * clears it, and every concurrent call reads the same value.
     */
    private var sid: String? = null
    private val utilPath = "/cgi-bin/filemanager/utilRequest.cgi"
    // Párhuzamos letöltésnél egyszerre csak egy login fusson; a többi bevárja és újra-használja.
    private val loginLock = Mutex()

    override suspend fun testConnection() {
        ensureConfigured()
        login()
        logout()
    }

    override suspend fun uploadPhotos(
        files: List<File>,
        plate: String,
        date: Date,
        onUploaded: suspend (index: Int) -> Unit
    ): String {
        ensureConfigured()
        val (day, time) = dateParts(date)
        // The folder is plate/day under the configured base, so all photos of one plate on one day
        // land together.
        val folder = config.absolutePath("$plate/$day")
        login()
        // The try/finally logs out even when folder creation or an upload throws. onUploaded runs
        // only after a file succeeds, so the last index reported shows how far the upload got.
        try {
            ensurePath(folder)
            files.forEachIndexed { i, file ->
                val name = fileName(plate, day, time, i)
                upload(file, name, folder)
                onUploaded(i)
            }
        } finally {
            logout()
        }
        return folder
    }

    // --- Hitelesítés ───────────────────────────────────────────────

    // Először WFM2 login; ha a NAS erre érvénytelen választ ad vagy nem találja, authLogin.cgi.
    private suspend fun login() {
        // Both login endpoints receive the password Base64-encoded in the query string.
        val encoded = Base64.getEncoder().encodeToString(config.password.toByteArray(Charsets.UTF_8))
        try {
            loginWfm(encoded)
        } catch (e: NasException) {
            // Only these two failure messages from the WFM2 attempt switch to authLogin.cgi. The
            // match is on exact message text, so changing the text where these errors are raised
            // would silently disable the fallback.
            if (e.message == "\u00c9rv\u00e9nytelen v\u00e1lasz a NAS-t\u00f3l. Ellen\u0151rizd a NAS t\u00edpus\u00e1t \u00e9s a portot." || e.message?.startsWith("A NAS nem tal\u00e1lja") == true) {
                loginAuth(encoded)
            } else throw e
        }
    }

    private suspend fun loginWfm(encodedPwd: String) {
        val request = Request.Builder().url(config.url("/cgi-bin/filemanager/wfm2Login.cgi", listOf("user" to config.user, "pwd" to encodedPwd))).build()
        val json = json(execute(request))
        val s = status(json)
        val sidValue = json.optString("sid")
        // Success needs status 1 and a non-empty sid; otherwise the status code goes into the
        // error message.
        if (s != 1 || sidValue.isEmpty()) throw NasException(NasMessages.qnap("login", s))
        sid = sidValue
    }

    private suspend fun loginAuth(encodedPwd: String) {
        val request = Request.Builder().url(config.url("/cgi-bin/authLogin.cgi", listOf("user" to config.user, "pwd" to encodedPwd))).build()
        val xml = execute(request)
        // A two-step verification demand gets its own error before authPassed is checked.
        if (xmlValue("need_2sv", xml) == "1") throw NasException("A QNAP k\u00e9tl\u00e9pcs\u0151s azonos\u00edt\u00e1st k\u00e9r. Haszn\u00e1lj k\u00fcl\u00f6n felt\u00f6lt\u0151 felhaszn\u00e1l\u00f3t 2 l\u00e9pcs\u0151s azonos\u00edt\u00e1s n\u00e9lk\u00fcl.")
        val sidValue = xmlValue("authSid", xml)
        // The code passed is 0 because this XML reply carries no status field.
        if (xmlValue("authPassed", xml) != "1" || sidValue.isNullOrEmpty()) throw NasException(NasMessages.qnap("login", 0))
        sid = sidValue
    }

    private suspend fun logout() {
        val s = sid ?: return
        // Logout errors are ignored, and sid is cleared either way, so the next operation starts
        // with a fresh login.
        runCatching {
            val request = Request.Builder().url(config.url("/cgi-bin/filemanager/wfm2Logout.cgi", listOf("sid" to s))).build()
            execute(request)
        }
        sid = null
    }

    /** Hiányzó mappák pótlása az alapútvonaltól lefelé (a felső szint létezik). */
    private suspend fun ensurePath(path: String) {
        // Example: "/Photos/ABC123/day" gives parts [Photos, ABC123, day]. The first part is taken
        // as existing, so createdir runs for ABC123 under /Photos, then for day under
        // /Photos/ABC123. A path with fewer than two segments creates nothing.
        val parts = path.split("/").filter { it.isNotEmpty() }
        if (parts.size < 2) return
        var parent = "/${parts[0]}"
        for (part in parts.drop(1)) {
            createFolder(parent, part)
            parent += "/$part"
        }
    }

    private suspend fun createFolder(parent: String, name: String) {
        val s = sid ?: throw NasException("Nincs bejelentkezve a NAS-ra.")
        val json = json(execute(Request.Builder().url(config.url(utilPath, listOf("func" to "createdir", "sid" to s, "dest_folder" to name, "dest_path" to parent))).build()))
        // 1, 2 és 33 elfogadott állapot
        when (status(json)) {
            1, 2, 33 -> Unit
            else -> throw NasException(NasMessages.qnap("createdir", status(json)))
        }
    }

    private suspend fun upload(file: File, name: String, folder: String) {
        val s = sid ?: throw NasException("Nincs bejelentkezve a NAS-ra.")
        // A progress azonosítóban a '/' helyett '-' áll.
        val progress = "$folder/$name".replace("/", "-")
        // The file goes as multipart field "file" with no other form fields. overwrite=0 is set in
        // the query.
        val body = FileMultipartBody(emptyList(), "file", name, file)
        val request = Request.Builder().url(config.url(utilPath, listOf("func" to "upload", "type" to "standard", "sid" to s, "dest_path" to folder, "overwrite" to "0", "progress" to progress))).post(body).build()
        val json = json(execute(request))
        val code = status(json)
        // Any status other than 1 throws, so uploadPhotos stops at the first rejected file and
        // sends none of the rest.
        if (code != 1) throw NasException(NasMessages.qnap("upload", code))
    }

    // --- Böngészés ───────────────────────────────────────────────

    override suspend fun open() {
        ensureConfigured()
        login()
    }

    /**
     * close shares logout, so calling it with no session does nothing.
     */
    override suspend fun close() = logout()

    override suspend fun list(relativePath: String): List<NasEntry> = relogging {
        val s = sid ?: throw NasException("Nincs bejelentkezve a NAS-ra.")
        val request = Request.Builder().url(config.url(utilPath, listOf(
            "func" to "get_list", "sid" to s, "path" to absolutePath(config, relativePath),
            "list_mode" to "all", "is_iso" to "0", "start" to "0", "limit" to "10000",
            "sort" to "filename", "dir" to "ASC", "hidden_file" to "0"
        ))).build()
        val json = json(execute(request))
        // A reply with no "datas" array but a "total" key counts as an empty folder. With neither
        // key, the status becomes an error, and relogging retries it if that status is 3.
        val datas = json.optJSONArray("datas") ?: return@relogging if (json.has("total")) emptyList() else {
            throw NasException(NasMessages.qnap("get_list", status(json)))
        }
        buildList {
            for (i in 0 until datas.length()) {
                // Rows that are not objects, or that have no filename, are skipped. Size and mtime
                // become null when not numeric, and epochmt is multiplied from seconds to
                // milliseconds, e.g. 1700000000 becomes 1700000000000.
                val o = datas.optJSONObject(i) ?: continue
                val name = o.optString("filename")
                if (name.isEmpty()) continue
                add(NasEntry(
                    name,
                    o.optString("isfolder") == "1",
                    o.optString("filesize").toLongOrNull(),
                    o.optString("epochmt").toLongOrNull()?.times(1000)
                ))
            }
        }
    }

    override suspend fun download(relativePath: String): ByteArray {
        val (dir, name) = split(relativePath)
        return fetchImage("download", listOf(
            "isfolder" to "0", "compress" to "0",
            "source_path" to dir, "source_file" to name, "source_total" to "1"
        ))
    }

    override suspend fun thumbnail(relativePath: String): ByteArray {
        val (dir, name) = split(relativePath)
        return try {
            fetchImage("get_thumb", listOf("path" to dir, "name" to name, "size" to "320"))
        } catch (_: NasException) {
            // Any NasException from the thumbnail request falls back to a full download, including
            // a login failure after the retry. The download makes its own relogging attempt.
            download(relativePath)  // bélyegkép hibája esetén a teljes kép
        }
    }

    private fun split(path: String): Pair<String, String> {
        val rel = absolutePath(config, path)
        // Example: an absolute path "/Photos/a/b.jpg" gives ("/Photos/a", "b.jpg"). A path whose
        // only slash is at index 0, such as "/b.jpg", or one with no slash at all, gives ("/",
        // "b.jpg").
        val idx = rel.lastIndexOf('/')
        return if (idx <= 0) "/" to rel.trimStart('/') else rel.substring(0, idx) to rel.substring(idx + 1)
    }

    private suspend fun fetchImage(func: String, params: List<Pair<String, String>>): ByteArray = relogging {
        val s = sid ?: throw NasException("Nincs bejelentkezve a NAS-ra.")
        val request = Request.Builder().url(config.url(utilPath, listOf("func" to func, "sid" to s) + params)).build()
        val raw = executeBytes(request)
        // ImageBytes repairs the body before the image check. A non-image body is parsed from the
        // raw bytes as JSON to get its status, which is -1 when the body is not JSON.
        val bytes = ImageBytes.repaired(raw)
        if (ImageBytes.looksLikeImage(bytes)) bytes
        else {
            // nem kép → JSON-hibaüzenet
            val code = runCatching { status(JSONObject(String(raw))) }.getOrDefault(-1)
            throw NasException(NasMessages.qnap(func, code))
        }
    }

    /**
     * Session-lejáratra (code 3) vagy hiányzó bejelentkezésre újramenetelés: login (szinkronizálva,
     * hogy egy futás lépjen újra be), majd egyszer újrapróbálkozik.
     */
    private suspend fun <T> relogging(block: suspend () -> T): T {
        // Keeps the sid used for the first attempt, so relogin can tell whether another coroutine
        // has already replaced it.
        val before = sid
        return try {
            if (before == null) relogin(null)
            block()
        } catch (e: NasException) {
            // Retries only when the message equals NasMessages.qnap("", 3) or the not-logged-in
            // text. The second block() is not guarded, so a second failure propagates to the
            // caller.
            if (e.message == NasMessages.qnap("", 3) || e.message == "Nincs bejelentkezve a NAS-ra.") {
                relogin(before)
                block()
            } else throw e
        }
    }

    private suspend fun relogin(before: String?) {
        // Under the lock, login runs only if sid is still null or unchanged. If another coroutine
        // has already stored a new sid, this caller reuses it.
        loginLock.withLock {
            // ha már más futás belépett, ne lépjünk be újra
            if (sid == null || sid == before) login()
        }
    }

    // --- Segéd ───────────────────────────────────────────────────

    private fun status(json: JSONObject): Int = when (val v = json.opt("status")) {
        is Int -> v
        is Number -> v.toInt()
        is String -> v.toIntOrNull() ?: -1
        else -> -1
    }

    /** Egyszerű XML-ből egy (nem egymásba ágyazott) tag szövege, CDATA-val együtt. */
    private fun xmlValue(tag: String, xml: String): String? {
        val open = "<$tag>"
        // Only the first occurrence of the tag is read, and the opening tag must match exactly,
        // with no attributes. Example: "<authSid><![CDATA[ x ]]></authSid>" yields "x". A missing
        // opening or closing tag yields null.
        val start = xml.indexOf(open)
        if (start < 0) return null
        val valueStart = start + open.length
        val end = xml.indexOf("</$tag>", valueStart)
        if (end < 0) return null
        var value = xml.substring(valueStart, end)
        if (value.startsWith("<![CDATA[") && value.endsWith("]]>")) value = value.removePrefix("<![CDATA[").removeSuffix("]]>")
        return value.trim()
    }
}
