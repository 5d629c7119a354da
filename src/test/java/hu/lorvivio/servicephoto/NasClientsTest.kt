/*
 * Runs the Synology, QNAP and SMB clients end to end against local stub servers. Each stub is
 * started by Stub.nas or Stub.smb over a temporary folder. uploadAndBrowse uploads through
 * makeUploader and reads the stored files straight from the stub's disk. It then reads them back
 * through makeBrowser, which is opened before any listing and closed at the end.
 * connectionTestsAndRefusals checks the NasException messages for good and wrong credentials, an
 * empty user and a port with nothing listening. Every client call goes through await, so the main
 * looper keeps turning while the suspend code runs on another thread.
 */
package hu.lorvivio.servicephoto

import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import java.util.Date
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class NasClientsTest {
    @get:Rule
    val tmp = TemporaryFolder()

    /**
     * A fixed timestamp makes the day folder predictable: day is the first part
     * NasClientBase.dateParts gives for it, and the checks below expect that name under the plate
     * folder.
     */
    private val date = Date(1_781_600_000_000)
    private val day = NasClientBase.dateParts(date).first

    /**
     * Loopback address with both boolean flags off and the kind's default base path; tests pass
     * another password or user to provoke refusals.
     */
    private fun config(kind: NasKind, port: Int, password: String = PASSWORD, user: String = USER) =
        NasConfig(kind, "127.0.0.1", port, false, user, password, kind.defaultBasePath, false)

    /** Uploads three photos for ABC-123, checks them on the server's disk, then browses them back. */
    private fun uploadAndBrowse(config: NasConfig, plateFolder: File) {
        // Each photo gets a different drawn text, so the three files differ in bytes and the
        // content comparison below can tell them apart.
        val photos = (1..3).map { jpeg(tmp.newFile("p$it.jpg"), "$it") }
        // Collects the progress callback's values; the upload must report each photo index once,
        // in order.
        val reported = mutableListOf<Int>()
        val folder = await { makeUploader(config).uploadPhotos(photos, "ABC-123", date) { reported += it } }
        assertEquals(listOf(0, 1, 2), reported)
        assertTrue(folder, folder.endsWith("ABC-123/$day"))
        // Sorted because listing order is not fixed. The next line compares contents in photo
        // order, which passes only if the uploader's file names sort in upload order.
        val names = File(plateFolder, day).list()!!.sorted()
        assertEquals(photos.map { it.readBytes().toList() }, names.map { File(plateFolder, "$day/$it").readBytes().toList() })

        // Browser paths are relative to the base path: "" lists the base itself, where ABC-123
        // must be the only entry.
        val browser = makeBrowser(config)
        await { browser.open() }
        assertEquals(listOf("ABC-123"), await { browser.list("") }.map { it.name })
        assertEquals(listOf(day), await { browser.list("ABC-123") }.filter { it.isDirectory }.map { it.name })
        assertEquals(names, await { browser.list("ABC-123/$day") }.filter { it.isImage }.map { it.name }.sorted())
        assertArrayEquals(photos[1].readBytes(), await { browser.download("ABC-123/$day/${names[1]}") })
        // The thumbnail is expected to equal the original's bytes for these small JPEGs.
        assertArrayEquals(photos[2].readBytes(), await { browser.thumbnail("ABC-123/$day/${names[2]}") })
        await { browser.close() }
    }

    @Test
    fun synologyUploadsAndBrowses() {
        // The expected plateFolder shows the Synology default base path resolving to
        // photo/Rendszamok under the stub's root; the photo folder must exist beforehand.
        val disk = tmp.newFolder("volume").apply { File(this, "photo").mkdir() }
        Stub.nas(disk).use { uploadAndBrowse(config(NasKind.SYNOLOGY, it.port), File(disk, "photo/Rendszamok/ABC-123")) }
    }

    @Test
    fun qnapUploadsAndBrowses() {
        val disk = tmp.newFolder("volume").apply { File(this, "Public").mkdir() }
        Stub.nas(disk).use { uploadAndBrowse(config(NasKind.QNAP, it.port), File(disk, "Public/Rendszamok/ABC-123")) }
    }

    @Test
    fun smbUploadsAndBrowses() {
        val share = tmp.newFolder("share")
        // The SMB stub is started with user nasphoto, so the config must use that name instead of
        // USER.
        Stub.smb(share).use { uploadAndBrowse(config(NasKind.SMB, it.port, user = "nasphoto"), File(share, "Rendszamok/ABC-123")) }
    }

    /**
     * Null means the block succeeded; a NasException yields its message, and any other exception
     * fails the test.
     */
    private fun failure(block: suspend () -> Unit): String? = try {
        await(block)
        null
    } catch (e: NasException) {
        e.message
    }

    @Test
    fun connectionTestsAndRefusals() {
        val disk = tmp.newFolder("volume").apply { File(this, "photo").mkdir(); File(this, "Public").mkdir() }
        val share = tmp.newFolder("share")
        val photo = jpeg(tmp.newFile("p.jpg"))
        Stub.nas(disk).use { nas ->
            Stub.smb(share).use { smb ->
                val kinds = mapOf(NasKind.SYNOLOGY to nas.port, NasKind.QNAP to nas.port, NasKind.SMB to smb.port)
                for ((kind, port) in kinds) {
                    val user = if (kind == NasKind.SMB) "nasphoto" else USER
                    // kind.name is the assertion message, so a failure names the client that
                    // broke.
                    assertEquals(kind.name, null, failure { makeUploader(config(kind, port, user = user)).testConnection() })
                    val wrong = config(kind, port, "rossz", user)
                    assertEquals(kind.name, "Hibás felhasználónév vagy jelszó.", failure { makeUploader(wrong).testConnection() })
                    // The wrong password must give the same message from uploadPhotos as from
                    // testConnection.
                    assertEquals(kind.name, "Hibás felhasználónév vagy jelszó.", failure {
                        makeUploader(wrong).uploadPhotos(listOf(photo), "ABC-123", date) {}
                    })
                    assertEquals(
                        "Állítsd be a NAS címét, felhasználóját és jelszavát (fogaskerék ikon).",
                        failure { makeUploader(config(kind, port, user = "")).testConnection() },
                    )
                    // freePort closes its socket right away, so nothing is expected to listen
                    // there and the refusal message must contain "elutasította".
                    val closed = failure { makeUploader(config(kind, freePort(), user = user)).testConnection() }
                    assertTrue("$kind: $closed", closed!!.contains("elutasította"))
                }
            }
        }
        // None of the refused calls, including the refused upload, may leave a file on either
        // stub's disk.
        assertTrue(disk.walk().none { it.isFile } && share.walk().none { it.isFile })
    }
}
