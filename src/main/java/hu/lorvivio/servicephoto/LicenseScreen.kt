/*
 * Renders the licence activation screen, a compact licence summary with replace and delete
 * actions, and a device identifier row with a copy button, all reading and writing one shared
 * LicenseStore. Activation can start from a customer code sent to a server, a QR code read by
 * camera or decoded from a picked image, or a key typed or pasted as text. Scanned text goes to
 * the customer-code path when it parses as a server activation QR, and to key activation
 * otherwise. While the store reports waiting for approval, the screen polls the server and exits
 * through onCancel once the status becomes Valid. Failures from every path end up in one error
 * string shown at the bottom of the form.
 */
package hu.lorvivio.servicephoto

import android.Manifest
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.pm.PackageManager
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * onCancel is both the back action and the exit after a successful activation, so with a null
 * onCancel the form stays on screen after success. nasHost is a lambda, so every server call reads
 * the host at call time rather than at composition.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun LicenseScreen(
    store: LicenseStore,
    nasHost: () -> String = { "" },
    onCancel: (() -> Unit)? = null,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    var licenseKey by remember { mutableStateOf("") }
    var error by remember { mutableStateOf("") }
    var showQrScanner by remember { mutableStateOf(false) }
    // Prefilled from the store's saved customer code, or empty when there is none. Because of
    // remember, the store is read only on first composition.
    var customerCode by remember { mutableStateOf(store.customerCode ?: "") }
    // True while a code request is in flight. It disables the send button so a second request
    // cannot start before the first returns.
    var requesting by remember { mutableStateOf(false) }

    // Jóváhagyásra várva 15 mp-enként lekérdezi a szervert; ha utána érvényes
    // a licenc, meghívja az onCancel-t.
    LaunchedEffect(store.waitingForApproval) {
        // The effect restarts whenever the waiting flag changes. The first check runs only after a
        // full 15-second delay. The loop ends either through the break below or by cancellation
        // when the key changes or the screen leaves composition.
        if (store.waitingForApproval) {
            while (true) {
                delay(15_000)
                store.checkServer(nasHost(), true)
                if (!store.waitingForApproval) break
            }
            // Only a Valid status exits. If waiting ends with any other status, the user stays on
            // the form, where an Invalid status shows its warning card.
            if (store.status is LicenseStatus.Valid) onCancel?.invoke()
        }
    }

    // Sends the current customer code and NAS host. activateWithCode returns a failure message or
    // null. A null result alone does not close the screen: that happens only when the status is
    // already Valid. Otherwise the user stays, for example seeing the waiting card if the store
    // now reports waiting.
    fun requestWithCode() {
        // Set before launching so the button disables at once. It is reset after the call returns,
        // on both outcomes.
        requesting = true
        scope.launch {
            val failure = store.activateWithCode(customerCode, nasHost())
            requesting = false
            if (failure != null) {
                error = "❌ $failure"
            } else {
                error = ""
                if (store.status is LicenseStatus.Valid) onCancel?.invoke()
            }
        }
    }

    // Synchronous, unlike requestWithCode. store.activate returns a failure message or null, and
    // success closes the screen without re-checking the status.
    fun activate(key: String) {
        // Stored first, so a scanned key also appears in the text field and can be edited if
        // activation fails.
        licenseKey = key
        val failure = store.activate(key)
        if (failure != null) {
            error = "❌ $failure"
            return
        }
        error = ""
        onCancel?.invoke()
    }

    // Szerver-QR esetén ügyfélkóddal kér licencet, egyébként licenckulcsként aktivál.
    fun handleScanned(raw: String) {
        // Returns a pair or null. The first element becomes the store's server URL and the second
        // becomes the customer code. Any text that does not parse, even an unrelated QR, is
        // treated as a licence key and fails inside store.activate.
        val parsed = LicenseServerClient.parseActivationQr(raw)
        if (parsed != null) {
            store.serverUrl = parsed.first
            customerCode = parsed.second
            requestWithCode()
            return
        }
        activate(raw)
    }

    // Runs only when the camera permission is not yet granted. A grant opens the scanner; a denial
    // points the user to the image-based route.
    val cameraPermission = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted ->
        if (granted) showQrScanner = true
        else error = "❌ A QR-kód beolvasásához engedélyezd a kamerát, vagy olvasd be a kódot képről."
    }
    // A null uri means the picker was closed without a choice, which is silently ignored. A
    // decoded string takes the same route as a camera scan.
    val imagePicker = rememberLauncherForActivityResult(
        ActivityResultContracts.PickVisualMedia(),
    ) { uri ->
        if (uri == null) return@rememberLauncherForActivityResult
        scope.launch {
            // handleScanned returns Unit, which is non-null, so the run block fires only when
            // decodeQr yields null.
            ImageQr.decodeQr(context, uri)?.let(::handleScanned)
                ?: run { error = "❌ A képen nem található QR-kód. Ellenőrizd a képet, vagy olvasd be közvetlenül a kódot." }
        }
    }

    // The scanner replaces the whole screen: the early return skips the Scaffold. The back gesture
    // and the scanner's close callback both just hide it.
    if (showQrScanner) {
        BackHandler { showQrScanner = false }
        // The scanner is hidden before handleScanned runs, so any error or waiting card is visible
        // on the form when it returns.
        QrScanScreen({ code -> showQrScanner = false; handleScanned(code) }, { showQrScanner = false })
        return
    }

    Scaffold(topBar = {
        TopAppBar(
            title = { Text("Licenc") },
            navigationIcon = {
                if (onCancel != null) TextButton(onClick = onCancel) { Text("‹ Vissza") }
            },
        )
    }) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            Icon(Icons.Filled.Lock, contentDescription = null, tint = MaterialTheme.colorScheme.primary)
            Text("Licenc aktiválása", style = MaterialTheme.typography.headlineSmall)
            Text(
                "Az app használatához licenc szükséges. Olvasd be a kapott QR-kódot, add meg az ügyfélkódot, vagy másold be a licenckulcsot.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )

            // Shown here so the user can pass the identifier on when asking for a key by hand.
            DeviceIdRow(store)
            Text(
                "A licenc ehhez a telefonhoz kötődik. Ha kézzel kérsz licenckulcsot, ezt az azonosítót add meg a szolgáltatónak.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )

            (store.status as? LicenseStatus.Invalid)?.let { invalid ->
                Card(colors = CardDefaults.cardColors(containerColor = Color(0x33FF9800))) {
                    // Present only for an Invalid status. The customer line appears only when that
                    // status carries info.
                    Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        Icon(Icons.Filled.Warning, contentDescription = null, tint = Color(0xFFE65100))
                        Text(invalid.message)
                        invalid.info?.let { Text("Ügyfél: ${it.customer}", style = MaterialTheme.typography.bodySmall) }
                    }
                }
            }

            // Shown while the store waits for approval, driving the same flag that keys the
            // polling effect above.
            if (store.waitingForApproval) {
                Card(modifier = Modifier.fillMaxWidth()) {
                    Row(
                        modifier = Modifier.padding(12.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        CircularProgressIndicator(modifier = Modifier.size(24.dp), strokeWidth = 2.dp)
                        Column(modifier = Modifier.padding(start = 12.dp)) {
                            Text("Jóváhagyásra vár…", style = MaterialTheme.typography.titleSmall)
                            // A message from the server takes precedence; the fixed text is the
                            // fallback.
                            Text(
                                store.serverMessage ?: "A licenc a jóváhagyás után magától megérkezik.",
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                    }
                    TextButton(
                        onClick = {
                            scope.launch {
                                // Runs in the composition scope with the current NAS host.
                                store.cancelPending(nasHost())
                            }
                        },
                        modifier = Modifier.padding(start = 4.dp),
                    ) { Text("Mégse") }
                }
            }

            // Ügyfélkódos aktiválás: a kód beírása után kérést küld a szervernek.
            Text("Aktiválás ügyfélkóddal", style = MaterialTheme.typography.titleSmall)
            // Input is uppercased on every keystroke. The keyboard capitalization setting is only
            // a hint, so this also covers pasted text.
            OutlinedTextField(
                value = customerCode,
                onValueChange = { customerCode = it.uppercase() },
                modifier = Modifier.fillMaxWidth(),
                singleLine = true,
                label = { Text("Ügyfélkód") },
                placeholder = { Text("pl. KO3E-5RWX") },
                keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Characters),
            )
            // Needs at least 6 characters after trimming, hyphens included. For example, "KO3E-5"
            // enables the button, while " AB12 " trims to 4 and does not. The untrimmed value is
            // what gets sent.
            Button(
                onClick = { requestWithCode() },
                modifier = Modifier.fillMaxWidth(),
                enabled = !requesting && customerCode.trim().length >= 6,
            ) { Text(if (requesting) "Küldés…" else "Kérés küldése") }
            Text(
                "A kérés jóváhagyás után magától aktiválódik, és a licenc meghosszabbítása is automatikus.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )

            // With the permission already granted the scanner opens directly. Otherwise the
            // request launcher's callback decides.
            Button(
                onClick = {
                    if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) ==
                        PackageManager.PERMISSION_GRANTED
                    ) showQrScanner = true else cameraPermission.launch(Manifest.permission.CAMERA)
                },
                modifier = Modifier.fillMaxWidth(),
            ) { Text("📷 QR-kód beolvasása kamerával") }
            // ImageOnly limits the system picker to images, the only kind decodeQr is given.
            OutlinedButton(
                onClick = { imagePicker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) },
                modifier = Modifier.fillMaxWidth(),
            ) { Text("🖼️ QR-kód beolvasása képről") }
            Text(
                "Ha a QR-kódot e-mailben kaptad ezen a telefonon: mentsd el a képet, és válaszd a „QR-kód képről” lehetőséget.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )

            Text("Vagy licenckulcs szövegként", style = MaterialTheme.typography.titleSmall)
            // Monospace, 3 to 8 lines, so a long key can be checked by eye.
            OutlinedTextField(
                value = licenseKey,
                onValueChange = { licenseKey = it },
                modifier = Modifier.fillMaxWidth(),
                textStyle = MaterialTheme.typography.bodySmall.copy(fontFamily = FontFamily.Monospace),
                label = { Text("Licenckulcs") },
                placeholder = { Text("eyJkIjoi... ") },
                maxLines = 8,
                minLines = 3,
            )
            // Takes only the first clip item, coerced to text, and replaces the whole field. With
            // an empty clipboard nothing changes.
            OutlinedButton(onClick = {
                val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                cm.primaryClip?.getItemAt(0)?.coerceToText(context)?.toString()?.let { licenseKey = it }
            }) { Text("Beillesztés vágólapról") }

            // Enabled for any non-blank text. The key is passed to activate untrimmed.
            Button(
                onClick = { activate(licenseKey) },
                modifier = Modifier.fillMaxWidth(),
                enabled = licenseKey.isNotBlank(),
            ) { Text("Aktiválás") }

            // Cleared only when an activation or code request succeeds; it otherwise persists
            // across attempts.
            if (error.isNotEmpty()) Text(error)
        }
    }
}

/**
 * Licenc infó/kezelő szakasz: ki kapta, mikor jár le, majd Csere / Törlés gombok.
 */
@Composable
fun LicenseInfoBlock(store: LicenseStore, onReplace: () -> Unit) {
    // Controls the delete confirmation. Removal happens only from the dialog's confirm button.
    var showDialog by remember { mutableStateOf(false) }
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text("Licenc", style = MaterialTheme.typography.titleMedium)
        // The let block ends in an if without else, so it yields Unit. The elvis fallback
        // therefore shows only when info is null.
        store.info?.let { info ->
            Text("Ügyfél: ${info.customer}")
            Text("Lejárat: ${info.expires}")
            info.nas?.let { Text("NAS: $it") }
            Text("Azonosító: ${info.id}", style = MaterialTheme.typography.bodySmall)
            info.device?.let {
                // Uppercased before formatting, so it matches the style of the identifier row
                // below.
                Text("Telefon: ${LicenseManager.format(it.uppercase())}", style = MaterialTheme.typography.bodySmall)
            }
            if (store.status is LicenseStatus.Valid) {
                // Shown only for a Valid status. For example, 30 days left prints the warning with
                // the count, while 31 prints the plain valid mark.
                val days = store.daysLeft(info)
                Text(
                    if (days <= 30) "⚠️ Még $days napig érvényes." else "✅ Érvényes.",
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        } ?: Text("Nincs aktivált licenc.")

        DeviceIdRow(store)

        OutlinedButton(onClick = onReplace) { Text("Licenc csere / megújítás") }
        TextButton(onClick = { showDialog = true }) { Text("Licenc törlése") }
    }
    // Drawn outside the Column, so it overlays the screen. Confirming removes the licence, then
    // closes the dialog.
    if (showDialog) {
        AlertDialog(
            onDismissRequest = { showDialog = false },
            title = { Text("Licenc törlése?") },
            text = { Text("Tényleg törlöd a licencet? Az app utána nem használható, amíg új licenc nem aktiválódik.") },
            confirmButton = {
                TextButton(onClick = { store.remove(); showDialog = false }) { Text("Törlés") }
            },
            dismissButton = { TextButton(onClick = { showDialog = false }) { Text("Mégse") } },
        )
    }
}

/** A telefon azonosítója másolás gombbal – a szolgáltatónak adandó. */
@Composable
fun DeviceIdRow(store: LicenseStore) {
    val context = LocalContext.current
    // Formatted once when the row enters composition and reused on every recomposition.
    val formatted = remember { LicenseManager.format(store.deviceFingerprint) }
    // Never reset, so the label stays "Másolva ✓" for as long as the row stays composed.
    var copied by remember { mutableStateOf(false) }
    Row(verticalAlignment = Alignment.CenterVertically) {
        Column(modifier = Modifier.weight(1f)) {
            Text(
                "Eszközazonosító",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
            Text(
                text = formatted,
                fontFamily = FontFamily.Monospace,
                style = MaterialTheme.typography.titleMedium,
            )
        }
        TextButton(onClick = {
            val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            cm.setPrimaryClip(ClipData.newPlainText("Eszközazonosító", formatted))
            copied = true
        }) { Text(if (copied) "Másolva ✓" else "Másolás") }
    }
}
