package hu.lorvivio.servicephoto

/** Egy feltöltött kép a NAS-on: útvonala az alapmappától, fájlneve és napi mappája (yyyy-MM-dd). */
data class NasPhoto(val path: String, val name: String, val day: String)
