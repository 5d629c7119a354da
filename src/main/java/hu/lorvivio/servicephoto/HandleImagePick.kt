/*
 * Turns a QR code, read from a picked image or given as scanned text, into a license activation.
 * Text that parses as an activation QR sets the server URL and customer code, then starts an
 * asynchronous coded activation with requesting true while it runs. Any other text is activated
 * directly as a license key. Failures are written to error with a prefix, and onCancel runs only
 * on success.
 */
package hu.lorvivio.servicephoto

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Képből történő licencfelvétel feldolgozása.
suspend fun handleImagePick(
    context: Context, uri: Uri, store: LicenseStore, customerCode: MutableState<String?>,
    scope: CoroutineScope, requesting: MutableState<Boolean>, nasHost: () -> String,
    onCancel: () -> Unit, error: MutableState<String?>, key: MutableState<String>
) {
    val text = readQrFromImage(context, uri)
    if (text != null) {
        handleScanned(
            store, customerCode, scope, requesting, nasHost,
            onCancel, error, key, text
        )
    } else {
        error.value = "❌ A kiválasztott képen nem található QR-kód."
    }
}

suspend fun readQrFromImage(context: Context, uri: Uri): String? = ImageQr.decodeQr(context, uri)

// Beolvasott szöveg: aktiváló QR esetén ügyfélkódos kérés, egyébként licenckulcsként aktiválás.
fun handleScanned(
    store: LicenseStore, customerCode: MutableState<String?>, scope: CoroutineScope,
    requesting: MutableState<Boolean>, nasHost: () -> String, onCancel: () -> Unit,
    error: MutableState<String?>, key: MutableState<String>, text: String,
) {
    val parsed = LicenseServerClient.parseActivationQr(text)
    if (parsed == null) {
        key.value = text
        val failure = store.activate(text)
        // A null failure clears any earlier error message.
        error.value = failure?.let { "❌ $it" }
        if (failure == null) onCancel()
        return
    }
    store.serverUrl = parsed.first
    customerCode.value = parsed.second
    requesting.value = true
    scope.launch {
        val failure = store.activateWithCode(parsed.second, nasHost())
        requesting.value = false
        error.value = failure?.let { "❌ $it" }
        // A successful request alone does not close the flow; the store must also report a valid
        // status.
        if (failure == null && store.status is LicenseStatus.Valid) onCancel()
    }
}
