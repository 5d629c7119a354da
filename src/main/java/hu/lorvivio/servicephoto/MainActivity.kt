/*
 * Hosts the Compose UI. MainActivity sets ServicePhotoRoot as its content, which wraps App in a
 * theme that follows the system dark mode. App holds one MainViewModel and a saveable Screen
 * value. On every resume it refreshes the license, checks it with the server, processes the queue
 * and checks for updates, in that order. While the license status is not Valid, only the license
 * screen is drawn. Otherwise the current Screen picks the composable, and callbacks switch screens
 * by assigning screen.
 */
package hu.lorvivio.servicephoto

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.lifecycle.viewmodel.compose.viewModel

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent {
            ServicePhotoRoot()
        }
    }
}

/** The app's screens; App shows one at a time. */
enum class Screen { MAIN, PHOTOS, CAMERA, SETTINGS, LICENSE }

@Composable
fun ServicePhotoRoot() {
    AppTheme { App() }
}

@Composable
fun App() {
    // viewModel() keeps one instance across configuration changes, and rememberSaveable keeps
    // screen across recreation.
    val model: MainViewModel = viewModel()
    var screen by rememberSaveable { mutableStateOf(Screen.MAIN) }

    // Minden folytatáskor: licenc frissítése és szerveres ellenőrzése,
    // a várakozó sor feldolgozása, frissítés-ellenőrzés.
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) {
        model.license.refresh()
        model.checkLicenseServer()
        model.processQueue()
        model.checkUpdate()
    }

    // This is drawn before the license gate, so an update prompt, including a mandatory one, also
    // appears without a valid license.
    UpdateDialog(model)

    // A licenc-kapu elsőbbséget élvez: nem érvényes licenccel semmi más nem elérhető.
    if (model.license.status !is LicenseStatus.Valid) {
        // The return skips the when below while screen keeps its saved value, so that screen
        // reappears once App recomposes with a Valid status. Unlike the LICENSE branch, no
        // onCancel is passed here.
        LicenseScreen(model.license, { model.settings.config().host })
        return
    }

    when (screen) {
        // On MAIN, onBack opens PHOTOS.
        Screen.MAIN -> MainScreen(
            vm = model,
            onOpenCamera = { screen = Screen.CAMERA },
            onOpenSettings = { screen = Screen.SETTINGS },
            onBack = { screen = Screen.PHOTOS },
        )
        Screen.PHOTOS -> PhotoBrowserScreen(
            plate = model.plate,
            onBack = { screen = Screen.MAIN },
        )
        Screen.CAMERA -> {
            // The handler exists only while this branch is composed, so it disappears as soon as
            // screen changes.
            BackHandler { screen = Screen.MAIN }
            // The camera asks newPhotoFile for each target file and reports each capture to
            // addPhoto.
            CameraScreen(
                nextTarget = model::newPhotoFile,
                onCaptured = model::addPhoto,
                onClose = { screen = Screen.MAIN },
            )
        }
        Screen.SETTINGS -> {
            BackHandler { screen = Screen.MAIN }
            SettingsScreen(
                settings = model.settings,
                license = model.license,
                onLicense = { screen = Screen.LICENSE },
                onBack = { screen = Screen.MAIN },
                versionName = AppUpdater.currentVersionName(LocalContext.current),
                updateMessage = model.updateMessage,
                onCheckUpdate = { model.checkUpdate(true) },
            )
        }
        Screen.LICENSE -> {
            // Back from LICENSE leads to SETTINGS, the same target as onCancel.
            BackHandler { screen = Screen.SETTINGS }
            LicenseScreen(
                store = model.license,
                nasHost = { model.settings.config().host },
                onCancel = { screen = Screen.SETTINGS },
            )
        }
    }
}

@Composable
fun AppTheme(content: @Composable () -> Unit) {
    // A rendszer sötét/világos témáját követi.
    val scheme =
        if (isSystemInDarkTheme()) {
            darkColorScheme(primary = Color(0xFF8FB4FF), secondary = Color(0xFF6FD3E3))
        } else {
            lightColorScheme(primary = Color(0xFF12347F), secondary = Color(0xFF148CAA))
        }
    MaterialTheme(colorScheme = scheme, content = content)
}

@Composable
fun UpdateDialog(vm: MainViewModel) {
    val update = vm.update ?: return
    val mandatory = vm.updateMandatory
    // Dismissal hides only an optional update. A mandatory one stays visible whatever
    // updateDismissed says.
    if (vm.updateDismissed && !mandatory) return
    // A non-null updateProgress marks a download in progress, and both buttons and outside
    // dismissal are disabled meanwhile.
    val loading = vm.updateProgress != null

    AlertDialog(
        onDismissRequest = { if (!mandatory && !loading) vm.updateDismissed = true },
        title = { Text(if (mandatory) "Frissítés szükséges" else "Új verzió érhető el") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // The date appears in parentheses only when non-empty. With versionName "1.2" and
                // an empty date, the line ends in "1.2".
                Text("Contoso Service Photo ${update.versionName}${if (update.date.isNotEmpty()) " (${update.date})" else ""}")
                if (mandatory) Text("Ez a verzió már nem használható, a folytatáshoz frissíts.")
                if (update.notes.isNotBlank()) {
                    // Long notes are capped at 220 dp and scroll inside the dialog.
                    Column(Modifier.heightIn(max = 220.dp).verticalScroll(rememberScrollState())) {
                        Text(update.notes)
                    }
                }
                vm.updateProgress?.let { p ->
                    LinearProgressIndicator(progress = { p }, modifier = Modifier.fillMaxWidth())
                    // p is a fraction, and toInt truncates, so 0.456 shows "45%".
                    Text("Letöltés… ${(p * 100).toInt()}%")
                }
                vm.updateMessage?.let { Text(it) }
            }
        },
        confirmButton = {
            TextButton(onClick = { vm.startUpdate() }, enabled = !loading) { Text("Frissítés") }
        },
        dismissButton = {
            if (!mandatory) {
                // There is no "later" button at all for a mandatory update, so the only way out is
                // to update.
                TextButton(onClick = { vm.updateDismissed = true }, enabled = !loading) { Text("Később") }
            }
        },
    )
}
