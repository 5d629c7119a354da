package hu.lorvivio.servicephoto

/**
 * makeBrowser picks the implementation from NasConfig.kind.
 */
interface NasBrowser {
    // Kapcsolat megnyitása; hiba esetén NasException-t dobhat.
    @Throws(NasException::class)
    suspend fun open()
    suspend fun close()

    // basePath-tól relatívan listázza a tartalmat.
    suspend fun list(relativePath: String): List<NasEntry>

    // Kicsinyített előnézet bájtjai.
    suspend fun thumbnail(relativePath: String): ByteArray

    // Teljes eredeti fájl letöltése memóriába.
    suspend fun download(relativePath: String): ByteArray
}
