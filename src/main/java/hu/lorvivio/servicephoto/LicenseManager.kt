package hu.lorvivio.servicephoto

import android.util.Base64
import kotlin.text.Charsets
import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters
import org.bouncycastle.crypto.signers.Ed25519Signer
import org.json.JSONObject

object LicenseManager {
    // A licencaláírás ellenőrzéséhez használt Ed25519 publikus kulcs (Base64).
    const val PUBLIC_KEY_BASE64 = "ofzvP6fTmBVyLb9YlRv3IXt9928hsfThvDU15Ad1sLs="

    // Ha true, az eszközhöz nem kötött licencek is elfogadottak.
    const val ACCEPT_UNBOUND_LICENSES = true

    // Felhasználónak szóló hibaüzenetek.
    const val INVALID_FORMAT       = "Ez nem érvényes licenckulcs. Ellenőrizd, hogy a teljes kulcsot másoltad-e be (RNZ1- kezdetű)."
    const val BAD_SIGNATURE        = "A licenckulcs érvénytelen (módosították, vagy nem ehhez az apphoz készült)."
    const val NOT_CONFIGURED       = "A licencellenőrzés nincs beállítva az appban (hiányzik a publikus kulcs)."

    // Azonosító kiírása 4-es csoportokban: ABCD-EF01-2345-6789
    fun format(fp: String): String = fp.chunked(4).joinToString("-")

    // Minden whitespace eltávolítása — a kulcs elől/végéről és közepéből is (betűiből).
    fun compact(raw: String): String = raw.filterNot { it.isWhitespace() }

    // Ellenőrzi az aláírást és felparseolja a licenc adatait.
    fun parse(raw: String): LicenseInfo {
        // Minden whitespace eltávolítása: a bemásolt kulcs elején, végén vagy betűi közt lévő
        // sortörés/szóköz se akadályozza az ellenőrzést. A Base64url ábécé nem tartalmaz whitespace-t.
        val text = compact(raw)
        if (!text.startsWith("RNZ1-")) throw LicenseException(INVALID_FORMAT)
        // Exactly one dot must separate payload and signature; any other count is rejected.
        val parts = text.removePrefix("RNZ1-").split(".")
        if (parts.size != 2) throw LicenseException(INVALID_FORMAT)
        val payload = decodeBase64Url(parts[0])
            ?: throw LicenseException(INVALID_FORMAT)
        val sig = decodeBase64Url(parts[1])
            ?: throw LicenseException(INVALID_FORMAT)

        val pubRaw = runCatching { Base64.decode(PUBLIC_KEY_BASE64, Base64.DEFAULT) }.getOrNull()
        // A key that fails to decode or is not 32 raw Ed25519 bytes is reported as a setup
        // problem, not as a bad license.
        if (pubRaw == null || pubRaw.size != 32) throw LicenseException(NOT_CONFIGURED)

        val verifier = Ed25519Signer()
        // false selects verification mode.
        verifier.init(false, Ed25519PublicKeyParameters(pubRaw, 0))
        // The signature covers the decoded payload bytes, so the JSON is trusted only after
        // verification succeeds.
        verifier.update(payload, 0, payload.size)
        if (!verifier.verifySignature(sig)) throw LicenseException(BAD_SIGNATURE)

        return try {
            val o = JSONObject(String(payload, Charsets.UTF_8))
            // A missing "v" reads as 0 and is rejected like any other version.
            if (o.optInt("v") != 1) throw LicenseException(INVALID_FORMAT)
            LicenseInfo(
                id = o.getString("id"),
                customer = o.getString("c"),
                expires = o.getString("e"),
                issued = o.optString("i"),
                nas = o.optString("n").ifBlank { null },
                device = o.optString("d").ifBlank { null }
            )
        } catch (e: LicenseException) {
            // Rethrown unchanged so the general handler below does not catch it.
            throw e
        } catch (e: Exception) {
            // Malformed JSON or a missing id, c or e all give the same format message.
            throw LicenseException(INVALID_FORMAT)
        }
    }

    // Base64url dekódolás; hibás bemenetnél null.
    private fun decodeBase64Url(s: String): ByteArray? =
        runCatching { Base64.decode(s, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP) }.getOrNull()
}
