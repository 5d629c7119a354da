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

    internal val lambda1: @Composable () -> Unit = {
        Text("Feltöltött fotók")
    }

    internal val lambda2: @Composable () -> Unit =
    {
        Icon(Icons.Filled.Close, "Bezárás")
    }

    internal val lambda3: @Composable () -> Unit =
    {
        Icon(Icons.Filled.Refresh, "Frissítés")
    }

    internal val lambda4: @Composable () -> Unit = {
        Text("Rendszám keresése")
    }

    /**
     * A null description marks this icon as decorative, so screen readers skip it. That only works
     * while nearby text carries the meaning.
     */
    internal val lambda5: @Composable () -> Unit = {
        Icon(Icons.Filled.Search, contentDescription = null)
    }

    internal val lambda6: @Composable () -> Unit =
    {
        Icon(Icons.Filled.Close, "Törlés")
    }

    internal val lambda7: @Composable () -> Unit = {
        CircularProgressIndicator()
    }

    /**
     * The RowScope receiver makes this fit only Row-scoped content slots. It can't be passed where
     * a plain () -> Unit is expected.
     */
    internal val lambda8: @Composable RowScope.() -> Unit = {
        Text("Újra")
    }

    /**
     * The color is read from the enclosing MaterialTheme at composition time, so it follows theme
     * changes.
     */
    internal val lambda9: @Composable () -> Unit = {
        Text(
            text = "Nincs találat.",
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
    }

    /**
     * The AutoMirrored icon flips in right-to-left layouts, so the arrow keeps pointing backwards
     * there.
     */
    internal val lambda10: @Composable () -> Unit =
    {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, "Vissza")
    }

    internal val lambda11: @Composable () -> Unit = {
        CircularProgressIndicator()
    }

    internal val lambda12: @Composable () -> Unit = {
        Text("Ehhez a rendszámhoz még nincs feltöltött kép.")
    }

    internal val lambda13: @Composable () -> Unit = {
        Icon(
            Icons.Filled.Refresh,
            contentDescription = "Újratöltés",
            tint = MaterialTheme.colorScheme.onSurfaceVariant
        )
    }

    internal val lambda14: @Composable () -> Unit =
    {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, "Vissza")
    }
}
