package hu.lorvivio.servicephoto

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import java.io.File
import kotlinx.coroutines.launch

/**
 * QR-kód beolvasása: fénykép a rendszer kameraalkalmazásával, majd dekódolás (ImageQr).
 * Talált kód: onCode(szöveg); ha nincs a képen, üzenet újrapróbálással és bezárással.
 */
@Composable
fun QrScanScreen(onCode: (String) -> Unit, onClose: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val file = remember { File(context.cacheDir, "qr-scan.jpg") }
    var started by rememberSaveable { mutableStateOf(false) }
    var notFound by remember { mutableStateOf(false) }
    val camera = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { taken ->
        if (!taken) {
            onClose()
            return@rememberLauncherForActivityResult
        }
        scope.launch {
            val text = ImageQr.decodeQr(context, photoUri(context, file))
            file.delete()
            if (text != null) onCode(text) else notFound = true
        }
    }
    fun shoot() {
        notFound = false
        camera.launch(photoUri(context, file))
    }
    LaunchedEffect(Unit) {
        if (!started) {
            started = true
            shoot()
        }
    }
    Box(Modifier.fillMaxSize().padding(24.dp), contentAlignment = Alignment.Center) {
        if (notFound) {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                Text("A képen nem található QR-kód. Fényképezd le közelebbről, élesen.")
                Button(onClick = { shoot() }) { Text("Újra") }
                TextButton(onClick = onClose) { Text("Bezárás") }
            }
        } else {
            CircularProgressIndicator()
        }
    }
}
