package hu.lorvivio.servicephoto

import android.content.ActivityNotFoundException
import android.content.Context
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.FileProvider
import java.io.File

/**
 * Fénykép a rendszer kameraalkalmazásával: a kép a nextTarget() fájlba kerül (FileProvider-címen át),
 * a megírt fájl az onCaptured-hez jut; utána, vagy megszakításkor, onClose.
 */
@Composable
fun CameraScreen(nextTarget: () -> File, onCaptured: (File) -> Unit, onClose: () -> Unit) {
    val context = LocalContext.current
    // Elmentve, hogy a kamera-app alatt újraépülő Activity is tudja, hová került a kép.
    var target by rememberSaveable { mutableStateOf<String?>(null) }
    val camera = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { taken ->
        val file = target?.let(::File)
        if (taken && file != null && file.length() > 0) onCaptured(file) else file?.delete()
        onClose()
    }
    LaunchedEffect(Unit) {
        if (target == null) {
            val file = nextTarget()
            target = file.path
            try {
                camera.launch(photoUri(context, file))
            } catch (e: ActivityNotFoundException) {
                onClose()
            }
        }
    }
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
}

/** A gyorsítótárbeli fájl címe a kameraalkalmazásnak (res/xml/file_paths.xml). */
fun photoUri(context: Context, file: File): Uri =
    FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
