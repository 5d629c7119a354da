package hu.lorvivio.servicephoto

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

// Képből történő licencfelvétel feldolgozása.
suspend fun handleImagePick(
    context: Context, uri: Uri, store: LicenseStore, customerCode: MutableState<String?>,
    scope: CoroutineScope, requesting: MutableState<Boolean>, nasHost: () -> String,
    onCancel: () -> Unit, error: MutableState<String?>, key: MutableState<String>
) {
    // When no QR code is found, only the error message is set; onCancel is not called.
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
