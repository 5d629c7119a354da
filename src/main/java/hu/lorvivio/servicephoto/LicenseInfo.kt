/*
 * Holds the fields of a verified license payload and derives the expiry instant from its date
 * string.
 */
package hu.lorvivio.servicephoto

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

// ---------- Licencellenőrzés (Ed25519) ----------
// A licenckulcs formátuma: RNZ1-<base64url(payloadJSON)>.<base64url(signature)>

data class LicenseInfo(
    val id: String,
    val customer: String,
    val expires: String,          // YYYY-MM-DD
    val issued: String,
    val nas: String?,
    val device: String?,
) {
    // A lejárat napjának utolsó milliszekundumáig (helyi idő) érvényes a licenc.
    val expiryEndMillis: Long?
        get() {
            val d = runCatching {
                SimpleDateFormat("yyyy-MM-dd", Locale.US).apply { isLenient = false }.parse(expires)
            }.getOrNull() ?: return null
            return Calendar.getInstance().apply {
                time = d
                // Adds a day and takes off one millisecond, so expiry day D ends at D 23:59:59.999
                // local time.
                add(Calendar.DATE, 1)
                add(Calendar.MILLISECOND, -1)
            }.timeInMillis
        }
}
