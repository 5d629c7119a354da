/*
 * Draws one photo cell in a lazy list: the item's thumbnail with a round remove button over its
 * top-right corner. The cell shares the items list and the view model with the list that calls
 * Content by index. While vm.uploading is true, the button is left out, so no photo can be removed
 * during an upload. Pressing it hands the item to vm.removePhoto.
 */
package hu.lorvivio.servicephoto

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

internal class PhotoItemContent(private val items: List<PhotoItem>, private val vm: MainViewModel) {
    @Composable
    fun LazyItemScope.Content(index: Int) {
        // Throws for an index outside items, so the list's item count must come from this same
        // list.
        val item = items[index]
        Box(Modifier, contentAlignment = Alignment.TopStart) {
            Thumbnail(item.file)
            if (!vm.uploading) {
                // The click passes the captured PhotoItem, not the index, so it removes this item
                // even if the list has shifted since.
                IconButton(
                    onClick = { vm.removePhoto(item) },
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .padding(4.dp)
                        .size(28.dp)
                        .background(
                            Color.Black.copy(alpha = 0.6f),
                            CircleShape,
                        ),
                ) {
                    Icon(
                        Icons.Default.Close,
                        contentDescription = "Töröl",
                        tint = Color.White,
                        modifier = Modifier.size(16.dp),
                    )
                }
            }
        }
    }

}
