/*
 * Builds the single photo-capture screen from MainViewModel state: it takes pictures through a
 * camera permission check or the system gallery picker, shows queued batches that still wait for
 * upload, and collects the plate number before an upload or a save-for-later. Three remembered
 * local values choose which of the three AlertDialogs is on screen, and every confirming button
 * forwards to a view-model or queue call. The MainViewModel's uploading and recognizing flags
 * disable the inputs and drive the progress views, so the screen only reflects state and never
 * changes it directly. Thumbnail and loadThumbnail decode downsampled, EXIF-rotated previews off
 * the main thread for the photo strip.
 */
package hu.lorvivio.servicephoto

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.DirectionsCar
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File
import java.text.DateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.max

/**
 * Reads MainViewModel state directly, so any change to those observed values recomposes the
 * screen; onBack defaults to a no-op so callers without a back action can leave it out.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MainScreen(
    vm: MainViewModel,
    onOpenCamera: () -> Unit,
    onOpenSettings: () -> Unit,
    onBack: () -> Unit = {},
) {
    val context = LocalContext.current
    // These flags use remember, not rememberSaveable, so an open dialog closes after a
    // configuration change such as rotation.
    var permissionDenied by remember { mutableStateOf(false) }
    var showDiscardDialog by remember { mutableStateOf(false) }
    // Holds the queued batch whose deletion waits for confirmation; null means the delete dialog
    // is hidden.
    var pendingSaved by remember { mutableStateOf<QueuedBatch?>(null) }

    // The result callback either continues straight to the camera or raises the flag that shows
    // the rationale dialog with a settings shortcut.
    val cameraPermission = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted ->
        if (granted) onOpenCamera() else permissionDenied = true
    }

    // Checks the permission first so the system prompt only appears when CAMERA is not yet
    // granted; in both paths onOpenCamera runs only after the permission is granted.
    fun openCamera() {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA)
            == PackageManager.PERMISSION_GRANTED
        ) {
            onOpenCamera()
        } else {
            cameraPermission.launch(Manifest.permission.CAMERA)
        }
    }

    // Galéria: több kép egyszerre, a rendszer fájlválasztóján át (nincs CAMERA
    // jogosultság).
    val galleryPicker = rememberLauncherForActivityResult(
        ActivityResultContracts.PickMultipleVisualMedia(maxItems = 30),
    ) { uris -> vm.addFromGallery(uris) }

    // Confirming drops the current, not yet uploaded photos through resetAll; the count in the
    // message is read when the dialog composes.
    if (showDiscardDialog) {
        AlertDialog(
            onDismissRequest = { showDiscardDialog = false },
            title = { Text(stringResource(R.string.discard_photos_title)) },
            text = {
                Text("Eldobod a még fel nem töltött ${vm.photos.size} képet?")
            },
            confirmButton = {
                TextButton(onClick = { vm.resetAll(); showDiscardDialog = false }) {
                    Text(stringResource(R.string.discard))
                }
            },
            dismissButton = {
                TextButton(onClick = { showDiscardDialog = false }) {
                    Text(stringResource(R.string.cancel))
                }
            },
        )
    }

    // The dialog exists only while a batch is pending; both buttons and an outside dismiss clear
    // pendingSaved, and only the confirm button removes the batch from the queue.
    pendingSaved?.let { batch ->
        AlertDialog(
            onDismissRequest = { pendingSaved = null },
            title = { Text(stringResource(R.string.saved_delete_title)) },
            text = {
                Text("Törlöd a(z) ${batch.plate} rendszámú autó ${batch.files.size} feltöltetlen képét?")
            },
            confirmButton = {
                TextButton(onClick = { vm.queue.remove(batch); pendingSaved = null }) {
                    Text(stringResource(R.string.delete))
                }
            },
            dismissButton = {
                TextButton(onClick = { pendingSaved = null }) { Text(stringResource(R.string.cancel)) }
            },
        )
    }

    // Offers the app's system details page, where the user can grant the permission by hand after
    // refusing it.
    if (permissionDenied) {
        AlertDialog(
            onDismissRequest = { permissionDenied = false },
            title = { Text(stringResource(R.string.permission_title)) },
            text = { Text(stringResource(R.string.permission_rationale)) },
            confirmButton = {
                TextButton(onClick = {
                    permissionDenied = false
                    context.startActivity(
                        Intent(
                            android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            Uri.fromParts("package", context.packageName, null),
                        ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                    )
                }) { Text(stringResource(R.string.open_settings)) }
            },
            dismissButton = {
                TextButton(onClick = { permissionDenied = false }) {
                    Text(stringResource(R.string.cancel))
                }
            },
        )
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.app_name)) },
                navigationIcon = {
                    TextButton(
                        onClick = {
                            if (vm.photos.isEmpty()) {
                                // With no photos there is nothing to lose, so the reset runs at
                                // once without asking; the button is only enabled when photos or a
                                // plate exist and no upload runs.
                                vm.resetAll()
                            } else {
                                showDiscardDialog = true
                            }
                        },
                        enabled = !vm.uploading && (vm.photos.isNotEmpty() || vm.plate.isNotEmpty()),
                    ) {
                        Text(stringResource(R.string.discard))
                    }
                },
                actions = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.Filled.DirectionsCar, contentDescription = stringResource(R.string.switch_car))
                    }
                    IconButton(onClick = onOpenSettings) {
                        Icon(Icons.Filled.Settings, contentDescription = stringResource(R.string.settings))
                    }
                },
            )
        },
    ) { padding ->
        val scroll = rememberScrollState()
        // The outer padding comes from the Scaffold bars, and the 16 dp padding follows
        // verticalScroll so it scrolls together with the content.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(scroll)
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            // Licenc-lejárat figyelmeztetés
            vm.license.info?.let { license ->
                val days = vm.license.daysLeft(license)
                // The warning appears once 30 or fewer days remain, for example at 12 days, and
                // stays hidden at 45; zero or negative values from daysLeft also pass this test.
                if (days <= 30) {
                    Card(Modifier.fillMaxWidth()) {
                        Text(
                            "⚠️ A licenc $days nap múlva lejár (${license.expires}). " +
                                "Kérj új kulcsot a szolgáltatótól.",
                            modifier = Modifier.padding(12.dp),
                        )
                    }
                }
            }

            // Mentett, felöltésre váró galériák
            if (vm.queue.batches.isNotEmpty()) {
                // Shown only when the queue holds at least one batch; the header sums cars and
                // photos across all of them.
                Card(Modifier.fillMaxWidth()) {
                    Column(
                        Modifier.padding(12.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        Text(
                            "Feltöltésre vár: ${vm.queue.batches.size} autó, ${vm.queue.totalPhotos} kép",
                            style = MaterialTheme.typography.titleSmall,
                        )
                        vm.queue.batches.forEach { batch ->
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Column(Modifier.weight(1f)) {
                                    Text(
                                        "${batch.plate} · ${batch.files.size} kép",
                                        fontFamily = FontFamily.Monospace,
                                    )
                                    // batch.captured is taken as epoch milliseconds and printed in
                                    // the device's short date and time style.
                                    Text(
                                        DateFormat.getDateTimeInstance(
                                            DateFormat.SHORT, DateFormat.SHORT,
                                        ).format(Date(batch.captured)),
                                        style = MaterialTheme.typography.bodySmall,
                                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    )
                                    // The last upload error of this batch is shown in the error
                                    // color and cut to two lines.
                                    batch.lastError?.let {
                                        Text(
                                            it,
                                            style = MaterialTheme.typography.bodySmall,
                                            color = MaterialTheme.colorScheme.error,
                                            maxLines = 2,
                                        )
                                    }
                                }
                                // Tapping only stores the batch for the confirmation dialog; the
                                // button is disabled while the queue is uploading, so no batch can
                                // be picked for removal during a run.
                                IconButton(
                                    onClick = { pendingSaved = batch },
                                    enabled = !vm.queue.uploading,
                                ) {
                                    Icon(Icons.Filled.Delete, null)
                                }
                            }
                        }
                        // While the queue runs, a spinner shows its progress text or a generic
                        // fallback; otherwise a button restarts processing by hand.
                        if (vm.queue.uploading) {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp)
                                Text(
                                    vm.queue.progressText ?: "Feltöltés…",
                                    modifier = Modifier.padding(start = 8.dp),
                                    style = MaterialTheme.typography.bodySmall,
                                )
                            }
                        } else {
                            OutlinedButton(onClick = { vm.processQueue() }) {
                                Text(stringResource(R.string.queue_retry))
                            }
                        }
                        // lastMessage takes precedence; without it the text says upload happens
                        // automatically on a network connection, even with the app closed.
                        Text(
                            vm.queue.lastMessage
                                ?: "Hálózat esetén automatikusan feltöltődik, akkor is, ha az app be van zárva.",
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                }
            }

            // Fotósáv
            Text(
                if (vm.photos.isEmpty()) "Fotók"
                else "Fotók (${vm.photos.size})",
                style = MaterialTheme.typography.titleMedium,
            )
            // An empty list shows a hint text in place of the strip, so the LazyRow is never built
            // with zero items.
            if (vm.photos.isEmpty()) {
                Text(
                    "Fotózd le az autót. Annyi képet készíthetsz, amennyit szeretnél, " +
                        "a végén egyszerre töltöd fel őket.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium,
                )
            } else {
                LazyRow(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    // The item count is the photo list size, and the key lambda reads each photo's
                    // id, so a lazy item stays bound to the same photo when others are added or
                    // removed.
                    items(
                        vm.photos.size,
                        ItemsKeyAdapter({ it.id }, vm.photos),
                        ItemsContentTypeAdapter(NullContentType, vm.photos),
                    ) { index -> with(PhotoItemContent(vm.photos, vm)) { Content(index) } }
                }
            }

            // Both capture paths are disabled during an upload so the photo list does not grow
            // while it is being sent.
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                Button(onClick = { openCamera() }, enabled = !vm.uploading) {
                    Text(
                        text = if (vm.photos.isEmpty()) "Fénykép készítése"
                        else "Újabb fénykép",
                    )
                }
                // The picker allows up to 30 images per pick and is limited to images; its result
                // list goes to addFromGallery, and picking needs no CAMERA permission.
                OutlinedButton(
                    onClick = {
                        galleryPicker.launch(
                            PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly),
                        )
                    },
                    enabled = !vm.uploading,
                ) {
                    Text(stringResource(R.string.add_from_gallery))
                }
            }

            // Mező + beküldés
            if (vm.photos.isNotEmpty() || vm.plate.isNotEmpty()) {
                // Shown while either photos or a typed plate exist, so a half-typed plate stays
                // editable after the last photo is removed.
                OutlinedTextField(
                    value = vm.plate,
                    onValueChange = { vm.plate = it.uppercase(Locale.ROOT) },
                    label = { Text(stringResource(R.string.plate_field)) },
                    placeholder = { Text(stringResource(R.string.plate_placeholder)) },
                    supportingText = { Text(stringResource(R.string.plate_hint)) },
                    modifier = Modifier.fillMaxWidth(),
                    singleLine = true,
                    enabled = !vm.uploading,
                    textStyle = MaterialTheme.typography.titleLarge.copy(fontFamily = FontFamily.Monospace),
                    keyboardOptions = KeyboardOptions(
                        capitalization = KeyboardCapitalization.Characters,
                        keyboardType = KeyboardType.Ascii,
                    ),
                    trailingIcon = {
                        if (vm.recognizing) {
                            CircularProgressIndicator(Modifier.size(22.dp), strokeWidth = 2.dp)
                        }
                    },
                )

                // Felismert alternatívák: egy érintéssel választható jelöltek.
                if (vm.candidates.size > 1) {
                    val chipScroll = rememberScrollState()
                    Row(
                        modifier = Modifier.horizontalScroll(chipScroll),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        vm.candidates.take(4).forEach { cand ->
                            OutlinedButton(
                                onClick = { vm.plate = cand },
                                enabled = !vm.uploading,
                            ) {
                                if (cand == vm.plate) {
                                    Icon(Icons.Filled.Check, null, Modifier.size(16.dp))
                                    Spacer(Modifier.size(4.dp))
                                }
                                Text(cand, fontFamily = FontFamily.Monospace)
                            }
                        }
                    }
                }

                // Upload and save-for-later share this rule: no upload or recognition running, at
                // least one photo, and a cleanPlate of at least four characters, so a cleanPlate
                // of three characters keeps both buttons disabled.
                val canSend = !vm.uploading && !vm.recognizing &&
                    vm.photos.isNotEmpty() && vm.cleanPlate.length >= 4
                Button(
                    onClick = { vm.upload() },
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(52.dp),
                    enabled = canSend,
                ) {
                    Text(
                        if (vm.photos.size > 1) {
                            "${vm.photos.size} kép feltöltése a NAS-ra"
                        } else {
                            "Feltöltés a NAS-ra"
                        },
                        fontSize = 16.sp,
                    )
                }
                OutlinedButton(
                    onClick = { vm.saveForLater() },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = canSend,
                ) {
                    Text(stringResource(R.string.save_for_later))
                }

                if (vm.uploading) {
                    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        // The fraction is uploadedCount over uploadTotal, for example 3 of 8 gives
                        // 0.375; maxOf with 1 avoids dividing by zero while the total is still 0.
                        LinearProgressIndicator(
                            progress = { vm.uploadedCount.toFloat() / maxOf(vm.uploadTotal, 1) },
                            modifier = Modifier.fillMaxWidth(),
                        )
                        Text(
                            "Feltöltés: ${vm.uploadedCount} / ${vm.uploadTotal}",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
            }

            // The status card appears only for a nonempty status text.
            if (vm.status.isNotEmpty()) {
                Card(Modifier.fillMaxWidth()) {
                    Text(vm.status, modifier = Modifier.padding(16.dp))
                }
            }
        }
    }
}

/**
 * produceState is keyed on the file, so a new file restarts loading; until the bitmap arrives the
 * 110 dp box shows only its surfaceVariant background.
 */
@Composable
internal fun Thumbnail(file: File) {
    // Mintavételezett dekódolás EXIF-forgatással, háttérszálon.
    val bitmap = produceState<ImageBitmap?>(null, file) {
        // Decoding runs on the IO dispatcher; 400 is the longest-side limit passed to the
        // sample-size search.
        value = withContext(Dispatchers.IO) { loadThumbnail(file, 400) }
    }
    Box(
        modifier = Modifier
            .size(110.dp)
            .clip(RoundedCornerShape(10.dp))
            .background(MaterialTheme.colorScheme.surfaceVariant),
        contentAlignment = Alignment.TopStart,
    ) {
        bitmap.value?.let {
            Image(it, null, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
        }
    }
}

/**
 * Decodes in two passes, first only the size and then a subsampled bitmap, and turns the result
 * upright according to the EXIF orientation tag.
 */
internal fun loadThumbnail(file: File, maxSide: Int): ImageBitmap? = try {
    // With inJustDecodeBounds set, the first call only fills outWidth and outHeight and allocates
    // no pixels.
    val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    BitmapFactory.decodeFile(file.absolutePath, opts)
    var sample = 1
    // Doubles the sample while the halved longest side still reaches maxSide: a 4000x3000 photo
    // with maxSide 400 goes 2, 4, 8, stops because 4000/16 is 250, and decodes at about 500x375; a
    // power of two fits how inSampleSize is applied.
    while (max(opts.outWidth, opts.outHeight) / (sample * 2) >= maxSide) sample *= 2
    val bitmap = BitmapFactory.decodeFile(
        file.absolutePath,
        BitmapFactory.Options().apply { inSampleSize = sample },
    )
    // Only the three pure rotation tags map to an angle; a missing tag defaults to normal, and
    // mirrored orientations also end up with no rotation.
    val rotation = when (
        ExifInterface(file.absolutePath).getAttributeInt(
            ExifInterface.TAG_ORIENTATION,
            ExifInterface.ORIENTATION_NORMAL,
        )
    ) {
        ExifInterface.ORIENTATION_ROTATE_90 -> 90f
        ExifInterface.ORIENTATION_ROTATE_180 -> 180f
        ExifInterface.ORIENTATION_ROTATE_270 -> 270f
        else -> 0f
    }
    // A failed decode passes through as null, and an upright image skips the extra copy.
    if (rotation == 0f || bitmap == null) {
        bitmap?.asImageBitmap()
    } else {
        val matrix = Matrix().apply { postRotate(rotation) }
        // createBitmap applies the rotation matrix over the whole bitmap with filtering, and the
        // output size follows the rotation, so 90 and 270 degrees swap width and height.
        Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true).asImageBitmap()
    }
} catch (e: Exception) {
    // Any exception, such as a file that cannot be read, yields null, and Thumbnail then keeps its
    // empty placeholder.
    null
}
