/*
 * Wraps loadThumbnail for one file as a suspend function that takes a coroutine scope and ignores
 * it.
 */
package hu.lorvivio.servicephoto

import androidx.compose.ui.graphics.ImageBitmap

import java.io.File

import kotlinx.coroutines.CoroutineScope

private class ThumbnailBitmapLoader(private val file: File): suspend (CoroutineScope) -> ImageBitmap? {
    override suspend fun invoke(scope: CoroutineScope): ImageBitmap? {
        return loadThumbnail(file, 330)
    }
}
