package hu.lorvivio.servicephoto

import java.io.File
import java.util.Date

/**
 * makeUploader picks the implementation from NasConfig.kind.
 */
interface NasUploader {
    // Bejelentkezés és kilépés; hiba esetén NasException a felhasználónak szóló szöveggel.
    suspend fun testConnection()

    // A fotók feltöltése a rendszám napi mappájába; visszaadja a mappa útvonalát.
    suspend fun uploadPhotos(
        files: List<File>,
        plate: String,
        date: Date,
        onUploaded: suspend (index: Int) -> Unit,
    ): String
}
