/*
 * Checks that after a fresh process, with no licence activated, MainActivity opens on the licence
 * activation gate, with the device ID section visible.
 */
package hu.lorvivio.servicephoto

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class MainActivityTest {
    @get:Rule(order = 0)
    val process = FreshProcess()

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun startsOnTheLicenceGate() {
        compose.onNodeWithText("Licenc aktiválása").assertIsDisplayed()
        compose.onNodeWithText("Eszközazonosító").assertIsDisplayed()
    }
}
