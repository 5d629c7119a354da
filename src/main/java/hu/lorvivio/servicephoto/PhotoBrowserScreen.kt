package hu.lorvivio.servicephoto

import android.app.Application
import android.graphics.Bitmap
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import hu.lorvivio.servicephoto.ComposableSingletonsPhotoBrowserScreen as Parts

/**
 * A NAS-ra feltöltött fotók böngészése: rendszámok kereséssel, egy rendszám képei napok
 * szerint, egy kép teljes méretben. A vissza egy szinttel lép feljebb, a listából onBack.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PhotoBrowserScreen(plate: String, onBack: () -> Unit) {
    val context = LocalContext.current
    // A nézetmodell a képernyővel él: elhagyáskor a dispose bezárja a NAS-kapcsolatot.
    val vm = remember { PhotoBrowserViewModel(context.applicationContext as Application) }
    DisposableEffect(vm) {
        vm.start()
        onDispose { vm.dispose() }
    }
    var query by rememberSaveable { mutableStateOf(plate) }
    var selected by rememberSaveable { mutableStateOf<String?>(null) }
    var full by remember { mutableStateOf<NasPhoto?>(null) }

    fun back() {
        when {
            full != null -> full = null
            selected != null -> selected = null
            else -> onBack()
        }
    }
    BackHandler { back() }

    Box(Modifier.fillMaxSize()) {
        Scaffold(topBar = {
            TopAppBar(
                title = { selected?.let { Text(it) } ?: Parts.title() },
                navigationIcon = {
                    IconButton(onClick = { back() }) { if (selected == null) Parts.closeIcon() else Parts.backIcon() }
                },
                actions = {
                    if (selected == null) IconButton(onClick = { vm.start(force = true) }) { Parts.refreshIcon() }
                },
            )
        }) { padding ->
            Column(Modifier.fillMaxSize().padding(padding).padding(horizontal = 16.dp)) {
                val current = selected
                if (current == null) {
                    PlateList(vm, query, { query = it }) { selected = it }
                } else {
                    PlatePhotos(vm, current) { full = it }
                }
            }
        }
        full?.let { FullImage(vm, it) { full = null } }
    }
}

@Composable
private fun PlateList(vm: PhotoBrowserViewModel, query: String, onQuery: (String) -> Unit, onPlate: (String) -> Unit) {
    OutlinedTextField(
        value = query,
        onValueChange = onQuery,
        modifier = Modifier.fillMaxWidth(),
        singleLine = true,
        label = Parts.searchLabel,
        leadingIcon = Parts.searchIcon,
        trailingIcon = if (query.isEmpty()) null else { { IconButton(onClick = { onQuery("") }) { Parts.clearIcon() } } },
    )
    val error = vm.error
    when {
        vm.loading -> Centered { Parts.platesProgress() }
        error != null -> Column(Modifier.padding(vertical = 16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(error, color = MaterialTheme.colorScheme.error)
            Button(onClick = { vm.start(force = true) }, content = Parts.retryText)
        }
        else -> {
            val key = PhotoBrowserViewModel.normalized(query)
            val shown = vm.plates.filter { PhotoBrowserViewModel.normalized(it.name).contains(key) }
            if (shown.isEmpty()) {
                Box(Modifier.padding(vertical = 16.dp)) { Parts.noMatch() }
            } else {
                LazyColumn(Modifier.fillMaxSize()) {
                    items(shown, key = { it.name }) { entry ->
                        ListItem(
                            headlineContent = { Text(entry.name) },
                            modifier = Modifier.clickable { onPlate(entry.name) },
                        )
                    }
                }
            }
        }
    }
}

@Composable
private fun PlatePhotos(vm: PhotoBrowserViewModel, plate: String, onOpen: (NasPhoto) -> Unit) {
    var attempt by remember { mutableIntStateOf(0) }
    val photos by produceState<Result<List<NasPhoto>>?>(null, plate, attempt) {
        value = runCatching { vm.photos(plate) }
    }
    val result = photos
    when {
        result == null -> Centered { Parts.photosProgress() }
        result.isFailure -> Column(Modifier.padding(vertical = 16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(result.exceptionOrNull()?.message ?: "Nem sikerült kapcsolódni a NAS-hoz.", color = MaterialTheme.colorScheme.error)
            Button(onClick = { attempt++ }, content = Parts.retryText)
        }
        result.getOrThrow().isEmpty() -> Box(Modifier.padding(vertical = 16.dp)) { Parts.noPhotos() }
        else -> LazyVerticalGrid(
            columns = GridCells.Adaptive(110.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            result.getOrThrow().groupBy { it.day }.forEach { (day, list) ->
                item(key = day, span = { GridItemSpan(maxLineSpan) }) {
                    Text(
                        PhotoBrowserViewModel.dayTitle(day),
                        style = MaterialTheme.typography.titleSmall,
                        modifier = Modifier.padding(top = 12.dp),
                    )
                }
                items(list, key = { it.path }) { photo -> BrowserThumbnail(vm, photo, onOpen) }
            }
        }
    }
}

@Composable
private fun BrowserThumbnail(vm: PhotoBrowserViewModel, photo: NasPhoto, onOpen: (NasPhoto) -> Unit) {
    var attempt by remember { mutableIntStateOf(0) }
    var bitmap by remember { mutableStateOf<Bitmap?>(null) }
    var failed by remember { mutableStateOf(false) }
    LaunchedEffect(photo.path, attempt) {
        failed = false
        bitmap = vm.thumbnail(photo.path)
        failed = bitmap == null
    }
    Box(
        modifier = Modifier
            .aspectRatio(1f)
            .clip(RoundedCornerShape(10.dp))
            .background(MaterialTheme.colorScheme.surfaceVariant)
            .clickable {
                // A hibás előnézet koppintásra újratöltődik, a betöltött kép megnyílik.
                if (failed) attempt++ else if (bitmap != null) onOpen(photo)
            },
        contentAlignment = Alignment.Center,
    ) {
        bitmap?.let {
            Image(it.asImageBitmap(), photo.name, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
        }
        if (failed) Parts.reloadIcon()
    }
}

@Composable
private fun FullImage(vm: PhotoBrowserViewModel, photo: NasPhoto, onClose: () -> Unit) {
    val image by produceState<Result<Bitmap>?>(null, photo.path) {
        value = runCatching { vm.full(photo.path) }
    }
    Box(Modifier.fillMaxSize().background(Color.Black).clickable(enabled = false) {}) {
        CompositionLocalProvider(LocalContentColor provides Color.White) {
            val result = image
            when {
                result == null -> Centered { Parts.photosProgress() }
                result.isSuccess -> Image(
                    result.getOrThrow().asImageBitmap(),
                    photo.name,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Fit,
                )
                else -> Centered { Text(result.exceptionOrNull()?.message ?: "A kép nem nyitható meg.", color = Color.White) }
            }
            IconButton(onClick = onClose, modifier = Modifier.padding(8.dp)) { Parts.fullImageBackIcon() }
        }
    }
}

@Composable
private fun Centered(content: @Composable () -> Unit) {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { content() }
}
