package hu.lorvivio.servicephoto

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
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

/**
 * A NAS beállításai (típus, cím, port, HTTPS, belépés, alapmappa), kapcsolatteszt,
 * a licenc blokkja és a frissítés-keresés.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SettingsScreen(
    settings: SettingsStore,
    license: LicenseStore,
    onLicense: () -> Unit,
    onBack: () -> Unit,
    versionName: String,
    updateMessage: String?,
    onCheckUpdate: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    val saved = remember { settings.config() }
    var kind by remember { mutableStateOf(saved.kind) }
    var address by remember { mutableStateOf(saved.host) }
    var host by remember { mutableStateOf(saved.host) }
    var port by remember { mutableStateOf(saved.port.toString()) }
    var https by remember { mutableStateOf(saved.useHttps) }
    var user by remember { mutableStateOf(saved.user) }
    var password by remember { mutableStateOf(saved.password) }
    var basePath by remember { mutableStateOf(saved.basePath) }
    var trustSelfSigned by remember { mutableStateOf(saved.trustSelfSigned) }
    var message by remember { mutableStateOf("") }
    var testing by remember { mutableStateOf(false) }

    fun config() = NasConfig(
        kind, host.trim(), port.toIntOrNull() ?: kind.defaultPort(https), https && kind.usesHttp,
        user.trim(), password, basePath.trim(), trustSelfSigned && https && kind.usesHttp,
    )

    // Egy ismert alapértelmezett port követi a típust és a HTTPS-t; a kézzel beírt port marad.
    fun movePort() {
        val current = port.toIntOrNull()
        if (current == null || current in NasKind.knownDefaultPorts) port = kind.defaultPort(https).toString()
    }

    Scaffold(topBar = {
        TopAppBar(
            title = { Text(stringResource(R.string.settings)) },
            navigationIcon = { TextButton(onClick = onBack) { Text("‹ Vissza") } },
        )
    }) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text("NAS", style = MaterialTheme.typography.titleMedium)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                NasKind.entries.forEach { k ->
                    FilterChip(
                        selected = k == kind,
                        onClick = {
                            if (basePath.isBlank() || basePath == kind.defaultBasePath) basePath = k.defaultBasePath
                            kind = k
                            movePort()
                        },
                        label = { Text(k.displayName) },
                    )
                }
            }
            OutlinedTextField(
                value = address,
                onValueChange = { text ->
                    address = text
                    val parsed = NasConfig.parseAddress(text)
                    host = parsed.host
                    if (kind.usesHttp && parsed.https != null && parsed.https != https) {
                        https = parsed.https
                        movePort()
                    }
                    parsed.port?.let { port = it.toString() }
                },
                modifier = Modifier.fillMaxWidth(),
                singleLine = true,
                label = { Text("NAS címe") },
                placeholder = { Text("pl. 192.168.1.10 vagy https://nas.local:5001") },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri),
            )
            OutlinedTextField(
                value = port,
                onValueChange = { port = it.filter(Char::isDigit) },
                modifier = Modifier.fillMaxWidth(),
                singleLine = true,
                label = { Text("Port") },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            )
            if (kind.usesHttp) {
                SwitchRow("HTTPS", https) { https = it; movePort() }
                if (https) SwitchRow("Saját (self-signed) tanúsítvány elfogadása", trustSelfSigned) { trustSelfSigned = it }
            }
            OutlinedTextField(
                value = user,
                onValueChange = { user = it },
                modifier = Modifier.fillMaxWidth(),
                singleLine = true,
                label = { Text("Felhasználó") },
            )
            OutlinedTextField(
                value = password,
                onValueChange = { password = it },
                modifier = Modifier.fillMaxWidth(),
                singleLine = true,
                label = { Text("Jelszó") },
                visualTransformation = PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
            )
            OutlinedTextField(
                value = basePath,
                onValueChange = { basePath = it },
                modifier = Modifier.fillMaxWidth(),
                singleLine = true,
                label = { Text("Alapmappa") },
                supportingText = { Text("pl. ${kind.defaultBasePath}") },
            )
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                Button(onClick = { settings.save(config()); message = "✅ Beállítások elmentve." }) { Text("Mentés") }
                OutlinedButton(
                    onClick = {
                        testing = true
                        message = ""
                        scope.launch {
                            message = try {
                                makeUploader(config()).testConnection()
                                "✅ A kapcsolat működik (${config().displayAddress})."
                            } catch (e: Exception) {
                                "❌ ${e.message ?: e.javaClass.simpleName}"
                            }
                            testing = false
                        }
                    },
                    enabled = !testing,
                ) { Text("Kapcsolat tesztelése") }
                if (testing) CircularProgressIndicator(Modifier.size(22.dp), strokeWidth = 2.dp)
            }
            if (message.isNotEmpty()) Text(message)

            HorizontalDivider()
            LicenseInfoBlock(license, onReplace = onLicense)

            HorizontalDivider()
            Text("Verzió: $versionName", style = MaterialTheme.typography.bodyMedium)
            updateMessage?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
            OutlinedButton(onClick = onCheckUpdate) { Text("Frissítés keresése") }
        }
    }
}

@Composable
private fun SwitchRow(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(label, modifier = Modifier.weight(1f))
        Switch(checked = checked, onCheckedChange = onChange)
    }
}
