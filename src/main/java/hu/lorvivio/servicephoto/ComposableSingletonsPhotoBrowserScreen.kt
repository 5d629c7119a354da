/*
 * Holds fixed composable lambdas for the photo browser's titles, icons, labels, progress spinners
 * and empty-state texts, each created once when the object is first accessed. Callers pass these
 * same instances into slot parameters instead of writing a fresh lambda at each call site.
 */
package hu.lorvivio.servicephoto

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Shared composable lambdas used by the photo browser screen.
object ComposableSingletonsPhotoBrowserScreen {

    internal val title: @Composable () -> Unit = {
        Text("Feltöltött fotók")
    }

    /**
     * Shares its icon with clearIcon, but the two keep different content descriptions.
     */
    internal val closeIcon: @Composable () -> Unit =
    {
        Icon(Icons.Filled.Close, "Bezárás")
    }

    internal val refreshIcon: @Composable () -> Unit =
    {
        Icon(Icons.Filled.Refresh, "Frissítés")
    }

    internal val searchLabel: @Composable () -> Unit = {
        Text("Rendszám keresése")
    }

    /**
     * A null description makes accessibility services skip this icon.
     */
    internal val searchIcon: @Composable () -> Unit = {
        Icon(Icons.Filled.Search, contentDescription = null)
    }

    internal val clearIcon: @Composable () -> Unit =
    {
        Icon(Icons.Filled.Close, "Törlés")
    }

    /**
     * Identical to photosProgress but kept as its own instance.
     */
    internal val platesProgress: @Composable () -> Unit = {
        CircularProgressIndicator()
    }

    /**
     * Its RowScope receiver means it fits only RowScope content slots, such as a Material3
     * Button's content.
     */
    internal val retryText: @Composable RowScope.() -> Unit = {
        Text("Újra")
    }

    /**
     * The colour is read from MaterialTheme when composed, so it follows whichever theme surrounds
     * the call site.
     */
    internal val noMatch: @Composable () -> Unit = {
        Text(
            text = "Nincs találat.",
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
    }

    internal val backIcon: @Composable () -> Unit =
    {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, "Vissza")
    }

    internal val photosProgress: @Composable () -> Unit = {
        CircularProgressIndicator()
    }

    internal val noPhotos: @Composable () -> Unit = {
        Text("Ehhez a rendszámhoz még nincs feltöltött kép.")
    }

    internal val reloadIcon: @Composable () -> Unit = {
        Icon(
            Icons.Filled.Refresh,
            contentDescription = "Újratöltés",
            tint = MaterialTheme.colorScheme.onSurfaceVariant
        )
    }

    /**
     * Same icon and description as backIcon, kept separate.
     */
    internal val fullImageBackIcon: @Composable () -> Unit =
    {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, "Vissza")
    }
}
