package hu.lorvivio.servicephoto

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Called before setContent so the Compose root draws behind the system bars.
        enableEdgeToEdge()
        setContent {
            ServicePhotoRoot()
        }
    }
}
