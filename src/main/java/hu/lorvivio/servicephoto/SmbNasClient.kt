/*
 * Uploads photo files to a Windows (SMB) file share and lets the user browse and download files
 * from it, turning every network or SMB failure into a NasException with a readable message. The
 * configured base path is split into a share name and a relative folder path by target(). Uploads
 * and connection tests each open their own short-lived connection through open(shareName).
 * Browsing keeps one shared session in browsing, which is created lazily and guarded by
 * browseLock. Every network call runs on Dispatchers.IO inside guarded, which does the error
 * translation.
 */
package hu.lorvivio.servicephoto

import com.hierynomus.msdtyp.AccessMask
import com.hierynomus.mserref.NtStatus
import com.hierynomus.msfscc.FileAttributes
import com.hierynomus.mssmb2.SMB2CreateDisposition
import com.hierynomus.mssmb2.SMB2CreateOptions
import com.hierynomus.mssmb2.SMB2ShareAccess
import com.hierynomus.mssmb2.SMBApiException
import com.hierynomus.security.bc.BCSecurityProvider
import com.hierynomus.smbj.SMBClient
import com.hierynomus.smbj.SmbConfig
import com.hierynomus.smbj.auth.AuthenticationContext
import com.hierynomus.smbj.common.SMBRuntimeException
import com.hierynomus.smbj.connection.Connection
import com.hierynomus.smbj.session.Session
import com.hierynomus.smbj.share.DiskShare
import java.io.Closeable
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.net.ConnectException
import java.net.NoRouteToHostException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.Date
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * UNC/SMB-s NAS feltöltő (Windows fájlmegosztás, 445-ös port).
 *
 * Az SMB egyetlen NAS-on belül több megosztást adhat ki, ezért az alapmappa
 * ELSŐ eleme a megosztás neve (pl. "Megosztas"), a többi a relatív útvonal:
 *   ["Megosztas","Rendszamok"]  →  megosztás: Megosztas, mappa: Rendszamok
 *
 * Mappa minta:
 *   {megosztás}/{relatív útvonal}/{rendszám}/{nap}/
 *
 * Minden hálózati hibát magyarázó NasException-né alakítunk, hogy látszódjon
 * a valódi ok.
 */
class SmbNasClient(private val config: NasConfig) : NasUploader, NasBrowser {

    /** A nyitva tartott NAS-kapcsolat — egy session a műveletek között. */
    private class Opened(
        val client: SMBClient,
        val connection: Connection,
        val session: Session,
        val share: DiskShare
    ) : Closeable {
        /**
         * Closes from the innermost object outward. Each close is wrapped in runCatching, so a
         * failure in one step does not skip the remaining steps.
         */
        override fun close() {
            runCatching { share.close() }
            runCatching { session.close() }
            runCatching { connection.close() }
            runCatching { client.close() }
        }
    }

    /** A böngésző (olvasó) session. */
    private var browsing: Opened? = null
    /**
     * Guards reads and writes of browsing. A coroutine Mutex is not reentrant, so code that
     * already holds it must not call open() or close().
     */
    private val browseLock = Mutex()

    /**
     * Opens a separate connection and closes it at once. This checks the host, credentials and
     * share name without touching the browsing session.
     */
    override suspend fun testConnection() {
        if (!config.isComplete()) throw NasException("Állítsd be a NAS címét, felhasználóját és jelszavát (fogaskerék ikon).")
        val (share, _) = target()
        withContext(Dispatchers.IO) {
            guarded(share) {
                open(share).close()
            }
        }
    }

    override suspend fun uploadPhotos(
        files: List<File>,
        plate: String,
        date: Date,
        onUploaded: suspend (index: Int) -> Unit
    ): String {
        // Config completeness is checked before target(), so an unset address is reported before a
        // missing share name.
        if (!config.isComplete()) throw NasException("Állítsd be a NAS címét, felhasználóját és jelszavát (fogaskerék ikon).")
        val (share, parts) = target()
        val (day, time) = NasClientBase.dateParts(date)
        // For example, parts ["Rendszamok"], plate "ABC123" and day D give the folder
        // Rendszamok\ABC123\D.
        val folderParts = parts + plate + day

        withContext(Dispatchers.IO) {
            guarded(share) {
                // The upload has its own connection, which the use block closes even if a write
                // fails partway through.
                open(share).use { opened ->
                    val folderPath = ensureFolder(opened.share, folderParts)
                    files.forEachIndexed { i, file ->
                        val fileName = NasClientBase.fileName(plate, day, time, i)
                        writeFile(opened.share, "$folderPath\\$fileName", file)
                        // The callback runs on the main dispatcher after each file finishes, so
                        // the caller can update the UI per index. Indexes count from zero.
                        withContext(Dispatchers.Main) { onUploaded(i) }
                    }
                }
            }
        }
        // A megosztás és a mappa útvonala perjelekkel.
        return "/$share/" + folderParts.joinToString("/")
    }

    // ---------- Böngésző (olvasó) hozzáférés ----------

    /** Belépés a NAS fájljai közé: nyitjuk a session-t. */
    override suspend fun open() {
        if (!config.isComplete()) throw NasException("Állítsd be a NAS címét, felhasználóját és jelszavát (fogaskerék ikon).")
        val (share, _) = target()
        // The null check sits under the lock, so concurrent callers create only one session. Later
        // calls reuse it until close().
        browseLock.withLock {
            if (browsing == null) {
                browsing = withContext(Dispatchers.IO) {
                    guarded(share) { open(share) }
                }
            }
        }
    }

    /** Kilépés: a session-t lezárjuk. Idempotens. */
    override suspend fun close() {
        browseLock.withLock {
            // Closing runs on IO because it sends network traffic. The field is cleared afterwards
            // in every case, so a second call does nothing.
            browsing?.let { withContext(Dispatchers.IO) { it.close() } }
            browsing = null
        }
    }

    /** Sorba rendezi a listázást/letöltést, és hálózati hibákat magyarázó üzenetre fordítja. */
    private suspend fun <T> withShare(block: (DiskShare, String) -> T): T {
        val (share, parts) = target()
        // This is called before taking the lock, because open() takes browseLock itself and the
        // Mutex would otherwise deadlock. If close() runs in between, browsing is null and the
        // NasException below is thrown.
        open() // biztosítja a session-t
        return browseLock.withLock {
            val opened = browsing ?: throw NasException("Nincs bejelentkezve a NAS-ra.")
            withContext(Dispatchers.IO) {
                guarded(share) { block(opened.share, parts.joinToString("\\")) }
            }
        }
    }

    /** A megosztás-gyökérhez képest relatív útvonalhoz az SMB-s abszolút útvonal. */
    private fun smbPath(base: String, relative: String): String {
        val rel = relative.trim('/').replace('/', '\\')
        // For example, base "Rendszamok" and relative "/ABC123/" give "Rendszamok\ABC123". An
        // empty relative path gives the base itself, and an empty base gives only the relative
        // part.
        return if (rel.isEmpty()) base else if (base.isEmpty()) rel else "$base\\$rel"
    }

    override suspend fun list(relativePath: String): List<NasEntry> = withShare { share, base ->
        share.list(smbPath(base, relativePath))
            .mapNotNull { info ->
                val name = info.fileName
                // The startsWith check already covers "." and "..", so every dot-prefixed (hidden)
                // entry is left out.
                if (name == "." || name == ".." || name.startsWith(".")) null
                else NasEntry(
                    name = name,
                    isDirectory = (info.fileAttributes and FileAttributes.FILE_ATTRIBUTE_DIRECTORY.value) != 0L,
                    size = info.endOfFile,
                    modified = info.lastWriteTime?.toEpochMillis()
                )
            }
    }

    /**
     * The file is opened read-only with FILE_OPEN, so it must already exist. The whole content is
     * read into memory and passed through ImageBytes.repaired before it is returned.
     */
    override suspend fun download(relativePath: String): ByteArray = withShare { share, base ->
        share.openFile(
            smbPath(base, relativePath),
            setOf(AccessMask.GENERIC_READ),
            setOf(FileAttributes.FILE_ATTRIBUTE_NORMAL),
            setOf(SMB2ShareAccess.FILE_SHARE_READ),
            SMB2CreateDisposition.FILE_OPEN,
            setOf(SMB2CreateOptions.FILE_NON_DIRECTORY_FILE)
        ).use { f -> ImageBytes.repaired(f.inputStream.use { it.readBytes() }) }
    }

    /**
     * The thumbnail is the full downloaded file; no smaller image is produced here.
     */
    override suspend fun thumbnail(relativePath: String): ByteArray = download(relativePath)

    /** Az alapmappából megosztás-név (első elem) + maradék útvonal. */
    private fun target(): Pair<String, List<String>> {
        // For example, "/Megosztas/Rendszamok" splits into "", "Megosztas" and "Rendszamok". Blank
        // pieces are dropped, which gives share "Megosztas" and parts ["Rendszamok"].
        val parts = config.basePath.split("/").filter { it.isNotBlank() }
        val share = parts.firstOrNull()
            ?: throw NasException("Add meg az alapmappát a megosztás nevével kezdve, pl. /Megosztas/Rendszamok")
        return Pair(share, parts.drop(1))
    }

    private fun open(shareName: String): Opened {
        // Each call builds a new SMBClient. The caller owns the returned Opened and must close it.
        val smb = SMBClient(
            SmbConfig.builder()
                .withSecurityProvider(BCSecurityProvider())
                .withReadTimeout(60, TimeUnit.SECONDS)
                .withWriteTimeout(120, TimeUnit.SECONDS)
                .build()
        )
        var connection: Connection? = null
        var session: Session? = null
        try {
            connection = smb.connect(config.host, config.port)
            // "Tartomány\user" és "tartomány;user" formát mindkettőt értjük.
            val raw = config.user
            // For example, "DOM\bob" or "DOM;bob" gives domain "DOM" and user "bob". Plain "bob"
            // gives an empty domain.
            val sep = raw.indexOfFirst { it == '\\' || it == ';' }
            val domain = if (sep >= 0) raw.substring(0, sep) else ""
            val user = if (sep >= 0) raw.substring(sep + 1) else raw
            session = connection.authenticate(
                AuthenticationContext(user, config.password.toCharArray(), domain)
            )
            val s = session.connectShare(shareName)
            // This check throws inside the try, so a share that is not a disk share also releases
            // the session, connection and client.
            return Opened(smb, connection, session, s as? DiskShare
                ?: throw NasException("A(z) „$shareName” nem fájlmegosztás."))
        } catch (t: Throwable) {
            // Cleanup of partly opened resources happens before the original error is rethrown, so
            // guarded still sees the real cause.
            runCatching { session?.close() }
            runCatching { connection?.close() }
            runCatching { smb.close() }
            throw t
        }
    }

    private fun ensureFolder(share: DiskShare, parts: List<String>): String {
        var current = ""
        for (part in parts) {
            // For example, ["Rendszamok","ABC123","D"] checks "Rendszamok", then
            // "Rendszamok\ABC123", then "Rendszamok\ABC123\D", creating each missing level in
            // order.
            current = if (current.isEmpty()) part else "$current\\$part"
            if (!share.folderExists(current)) {
                try {
                    share.mkdir(current)
                } catch (e: SMBApiException) {
                    // If mkdir fails but the folder exists now (for example, another client
                    // created it in the meantime), the error is ignored. Otherwise it is rethrown.
                    if (!share.folderExists(current)) throw e
                }
            }
        }
        return current
    }

    private fun writeFile(share: DiskShare, path: String, source: File) {
        // FILE_CREATE fails when the name already exists, so an upload never overwrites. That
        // failure arrives as STATUS_OBJECT_NAME_COLLISION and is mapped to its own message.
        share.openFile(
            path,
            setOf(AccessMask.GENERIC_WRITE),
            setOf(FileAttributes.FILE_ATTRIBUTE_NORMAL),
            setOf(SMB2ShareAccess.FILE_SHARE_READ),
            SMB2CreateDisposition.FILE_CREATE,
            setOf(SMB2CreateOptions.FILE_NON_DIRECTORY_FILE)
        ).use { dst ->
            dst.outputStream.use { out ->
                FileInputStream(source).use { input ->
                    input.copyTo(out, bufferSize = 256 * 1024)
                }
            }
        }
    }

    /**
     * Hálózati és SMB-s hibákat magyarázó NasException-né alakít, hogy látszódjon,
     * MI volt a baj: host elérhetetlen, port zárva, auth, vagy rossz megosztás.
     */
    private inline fun <T> guarded(shareName: String?, block: () -> T): T {
        return try {
            block()
        } catch (e: NasException) {
            // An existing NasException is passed through unchanged, so messages from target() or
            // open() are not wrapped a second time.
            throw e
        } catch (e: SMBApiException) {
            // SMBApiException is caught before the general SMBRuntimeException branch, so its NT
            // status is mapped directly.
            throw NasException(apiMessage(e.status, shareName))
        } catch (e: UnknownHostException) {
            throw NasException("Nem található ez a cím: ${config.displayAddress}. Ellenőrizd a nevet.")
        } catch (e: SocketTimeoutException) {
            throw NasException("Az SMB szerver nem válaszol itt: ${config.displayAddress}. Házon kívülről az SMB csak VPN-en keresztül működik.")
        } catch (e: ConnectException) {
            throw NasException("A szerver elutasította az SMB kapcsolatot (${config.displayAddress}). Ellenőrizd, hogy be van-e kapcsolva az SMB szolgáltatás, és a portot (általában 445).")
        } catch (e: NoRouteToHostException) {
            throw NasException("Az SMB szerver nem érhető el (${config.displayAddress}). Ugyanazon a hálózaton vagy, vagy be van kapcsolva a VPN?")
        } catch (e: IOException) {
            throw NasException("SMB kapcsolódási hiba (${config.displayAddress}): ${e.message ?: e.javaClass.simpleName}")
        } catch (e: SMBRuntimeException) {
            // Egyes SMB hibák (pl. auth, megosztás) SMBApiException-ként göngyölögve jönnek.
            val cause = e.cause
            // A wrapped SMBApiException gets the same status-based message as an unwrapped one.
            if (cause is SMBApiException) {
                throw NasException(apiMessage(cause.status, shareName))
            }
            throw NasException("SMB hiba (${config.displayAddress}): ${e.message ?: e.javaClass.simpleName}")
        }
    }

    /**
     * Only the listed statuses get specific text. Any other status shows its enum name, and a null
     * status shows "ismeretlen".
     */
    private fun apiMessage(status: NtStatus?, shareName: String?): String = when (status) {
        NtStatus.STATUS_LOGON_FAILURE -> "Hibás felhasználónév vagy jelszó."
        NtStatus.STATUS_ACCESS_DENIED -> "Nincs jogosultság ehhez a megosztáshoz vagy mappához."
        NtStatus.STATUS_BAD_NETWORK_NAME ->
            "A(z) „$shareName” megosztás nem található. Az alapmappa első eleme a megosztás neve legyen."
        NtStatus.STATUS_OBJECT_PATH_NOT_FOUND -> "A mappa nem található a megosztáson."
        NtStatus.STATUS_OBJECT_NAME_COLLISION -> "Ilyen nevű fájl már létezik."
        NtStatus.STATUS_DISK_FULL -> "Nincs elég hely a megosztáson."
        else -> "SMB hiba: ${status?.name ?: "ismeretlen"}"
    }
}
