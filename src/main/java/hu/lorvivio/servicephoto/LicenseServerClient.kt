/*
 * Talks to the license server over HTTP. parseActivationQr splits an activation QR text into a
 * server address and a second field, and post sends a JSON body to <base>/api/v1/<path> and maps
 * the JSON answer into a Reply. post runs on the IO dispatcher and turns each failure it catches
 * into a LicenseException carrying a Hungarian user message: an unset address, a malformed URL, a
 * network IOException, an unparsable body, or an "error" key. One shared OkHttpClient, with a 15 s
 * connect and a 20 s read timeout, serves all calls.
 */
package hu.lorvivio.servicephoto

import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/** JSON protokoll a licencszerverrel, OkHttp-n keresztül. */
object LicenseServerClient {

    const val DEFAULT_URL = "https://license-server.example"

    /**
     * String fields are null when the key is missing, JSON null, or empty. revoke is false when
     * absent.
     */
    data class Reply(
        val state: String?,
        val license: String?,
        val expires: String?,
        val customer: String?,
        val message: String?,
        val revoke: Boolean = false,
    )

    private val http = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .build()

    /** Aktiváló QR formátuma: "RNZC|<szerver-cím (http...)>|<második mező>". Érvénytelen formátumnál null. */
    fun parseActivationQr(text: String): Pair<String, String>? {
        val parts = text.trim().split("|")
        if (parts.size != 3 || parts[0] != "RNZC" || !parts[1].startsWith("http")) return null
        return parts[1] to parts[2]
    }

    /** POST <base>/api/v1/<path>, JSON body -> szerver válasz. Hiba -> LicenseException. */
    suspend fun post(baseUrl: String, path: String, body: JSONObject): Reply =
        withContext(Dispatchers.IO) {
            if (baseUrl.contains("IDE_A_LICENCSZERVER")) {
                throw LicenseException(
                    "A licencszerver címe nincs beállítva az appban. " +
                        "Olvasd be az aktiváló QR-kódot."
                )
            }
            val url = "${baseUrl.trimEnd('/')}/api/v1/$path"
            // Request.Builder.url throws IllegalArgumentException for an unparsable address, which
            // is reported as an invalid server address.
            val request = try {
                Request.Builder()
                    .url(url)
                    .post(body.toString().toRequestBody("application/json; charset=utf-8".toMediaType()))
                    .build()
            } catch (e: IllegalArgumentException) {
                throw LicenseException("Érvénytelen licencszerver-cím: $baseUrl")
            }

            val text = try {
                // The HTTP status is not checked, so a non-2xx answer is still parsed, and server
                // errors are recognised only through an "error" key. use closes the response. A
                // missing body becomes "" and then fails JSON parsing.
                http.newCall(request).execute().use { it.body?.string().orEmpty() }
            } catch (e: IOException) {
                throw LicenseException("A licencszerver nem érhető el: ${e.message ?: e.javaClass.simpleName}")
            }

            val json = try {
                JSONObject(text)
            } catch (e: Exception) {
                throw LicenseException("Érvénytelen válasz a licencszervertől.")
            }

            // The key's presence alone triggers the failure, whatever its value. The text comes
            // from "message" or a generic fallback.
            if (json.has("error")) {
                throw LicenseException(json.optString("message", "Licencszerver hiba."))
            }
            Reply(
                state = json.optNonEmptyString("state"),
                license = json.optNonEmptyString("license"),
                expires = json.optNonEmptyString("expires"),
                customer = json.optNonEmptyString("customer"),
                message = json.optNonEmptyString("message"),
                revoke = json.optBoolean("revoke", false),
            )
        }

    /**
     * optString also turns non-string values into text, so a numeric 5 yields "5".
     */
    private fun JSONObject.optNonEmptyString(key: String): String? {
        val value = optString(key)
        if (!has(key) || isNull(key) || value.isEmpty()) return null
        return value
    }
}
