/*
 * Enumerates the supported NAS kinds, each mapping to a default port and base folder; only SMB is
 * treated as not using HTTP.
 */
package hu.lorvivio.servicephoto

/** A NAS típusa. */
enum class NasKind(val displayName: String) {
    SYNOLOGY("Synology"),
    QNAP("QNAP"),
    SMB("SMB");

    val usesHttp: Boolean get() = this != SMB

    /**
     * SMB ignores useHttps; e.g. QNAP gives 443 with HTTPS, 8080 without.
     */
    fun defaultPort(useHttps: Boolean): Int =
        when (this) {
            SYNOLOGY -> if (useHttps) 5001 else 5000
            QNAP -> if (useHttps) 443 else 8080
            SMB -> 445
        }

    val defaultBasePath: String
        get() = when (this) {
            SYNOLOGY -> "/photo/Rendszamok"
            QNAP -> "/Public/Rendszamok"
            SMB -> "/Megosztas/Rendszamok"
        }

    companion object {
        /** A közismert alapértelmezett portok. */
        val knownDefaultPorts = setOf(5000, 5001, 443, 8080, 445)
    }
}
