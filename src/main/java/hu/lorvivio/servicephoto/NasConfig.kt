package hu.lorvivio.servicephoto

import okhttp3.HttpUrl
import java.net.URLEncoder

data class NasConfig(
    val kind: NasKind,
    val host: String,
    val port: Int,
    val useHttps: Boolean,
    val user: String,
    val password: String,
    val basePath: String,
    val trustSelfSigned: Boolean
) {
    /**
     * The password may be spaces only, but host and user must not be.
     */
    fun isComplete(): Boolean =
        host.isNotBlank() && user.isNotBlank() && password.isNotEmpty()

    val displayAddress: String
        get() = when {
            host.isEmpty() -> "–"
            kind == NasKind.SMB -> "smb://$host:$port"
            else -> "${if (useHttps) "https" else "http"}://$host:$port"
        }

    /**
     * For example, " /photo/x/ " becomes "/photo/x", and a blank path becomes "/".
     */
    val normalizedBasePath: String
        get() = "/" + basePath.trim('/', ' ')

    fun url(path: String, query: List<Pair<String, String>> = emptyList()): HttpUrl {
        val builder = try {
            HttpUrl.Builder()
                .scheme(if (useHttps) "https" else "http")
                .host(host)
                .port(port)
                // encodedPath: a már kódolt útvonal (pl. %20) nem kódolódik újra.
                .encodedPath(path)
        } catch (e: IllegalArgumentException) {
            // The builder rejects a bad host or an out-of-range port. This is reported as a
            // NasException.
            throw NasException("Érvénytelen NAS cím: $host")
        }
        // Keys and values are encoded here, so the encoded-parameter call keeps a space as %20 and
        // does not encode it again.
        query.forEach { (k, v) -> builder.addEncodedQueryParameter(encode(k), encode(v)) }
        return builder.build()
    }

    companion object {
        /** URL-kódolás egy paraméterre (szóköz = %20, nem +). */
        fun encode(s: String): String = URLEncoder.encode(s, "UTF-8").replace("+", "%20")

        /**
         * A NAS-cím mező szabad szöveg; a felbontás itt történik.
         * Elfogadott formák:
         *
         * - host:port
         * - teljes URL (a séma eldönti a HTTPS-t)
         * - záró útvonallal, lekérdezéssel vagy fragmenttel
         * - IP-cím
         * - "[::1]:5000"                  (IPv6 szögletes zárójellel)
         * - felhasználó/jelszó (`user@host`) — levágva
         *
         * Visszaad: ParsedAddress(host, port|null, https|null). A null azt jelenti: nincs a címben.
         */
        fun parseAddress(raw: String): ParsedAddress {
            var s = raw.trim()
            var https: Boolean? = null
            // The scheme is removed before the cut at '/', or the slashes of "://" would cut the
            // host down to nothing.
            s.indexOf("://").let { i ->
                if (i >= 0) {
                    // Any other scheme, such as http or smb, gives false.
                    https = s.substring(0, i).equals("https", ignoreCase = true)
                    s = s.substring(i + 3)
                }
            }
            // Az útvonal, lekérdezés és fragment nem kell — a kapcsolathoz a host(+port) elég.
            s.indexOfFirst { it == '/' || it == '?' || it == '#' }.let { i -> if (i >= 0) s = s.substring(0, i) }
            // Felhasználó/jelszó levágva.
            s.lastIndexOf('@').let { i -> if (i >= 0) s = s.substring(i + 1) }
            var port: Int? = null
            // A bare IPv6 address has several colons, so a port is split off only after a closing
            // bracket or when exactly one colon is present.
            if (s.startsWith("[") && "]" in s) {
                // IPv6 szögletes zárójelben
                val i = s.indexOf(']')
                // A port that is not a number becomes null, the same as no port. For example,
                // "[::1]:5000" gives host "::1" and port 5000.
                s.substring(i + 1).let { rest -> if (rest.startsWith(":")) port = rest.drop(1).toIntOrNull() }
                s = s.substring(1, i)
            } else if (s.count { it == ':' } == 1) {
                s.indexOf(':').let { i ->
                    port = s.substring(i + 1).toIntOrNull()
                    s = s.substring(0, i)
                }
            }
            s = s.lowercase()
            return ParsedAddress(s, port, https)
        }

        data class ParsedAddress(
            val host: String,
            val port: Int?,
            val https: Boolean?
        )
    }
}
