package hu.lorvivio.servicephoto

import java.io.File

/** Egy még fel nem töltött, helyi fénykép; az id a fájl útvonala, így egyedi és állandó. */
data class PhotoItem(val file: File) {
    val id: String get() = file.path
}
