/*
 * Plain value holding one NAS listing item; size and modified default to null when unknown.
 */
package hu.lorvivio.servicephoto

/** Egy fájl vagy mappa a NAS-on. */
data class NasEntry(
    val name: String,
    val isDirectory: Boolean,
    val size: Long? = null,
    val modified: Long? = null
) {
    /**
     * Directories never count, even when named "x.png".
     */
    val isImage: Boolean
        get() = !isDirectory && (name.lowercase().endsWith(".jpg")
                || name.lowercase().endsWith(".jpeg")
                || name.lowercase().endsWith(".png")
                || name.lowercase().endsWith(".heic"))
}
