package hu.lorvivio.servicephoto

import android.os.Looper
import androidx.compose.ui.test.MainTestClock
import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModelProvider
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import java.awt.Color
import java.awt.Font
import java.awt.image.BufferedImage
import java.io.Closeable
import java.io.File
import java.net.ServerSocket
import javax.imageio.ImageIO
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf

const val USER = "photo"
const val PASSWORD = "Titok-123"

/** A stand-in from stubs/, started for a test: its first line names its port. */
class Stub(vararg command: String) : Closeable {
    private val process = ProcessBuilder(*command).redirectErrorStream(true).start()
    val port: Int = process.inputStream.bufferedReader().readLine().let { line ->
        line?.takeIf { it.startsWith("listening on ") }?.substringAfterLast(':')?.toInt()
            ?: error("${command.joinToString(" ")}: $line")
    }
    val url get() = "http://127.0.0.1:$port"

    override fun close() {
        process.destroy()
        process.waitFor()
    }

    companion object {
        fun nas(root: File, port: Int = 0) =
            Stub("python3", "stubs/nas_server.py", "--port", "$port", "--user", USER, "--password", PASSWORD, "--root", "$root")
        fun app(updates: File? = null) =
            Stub("python3", "stubs/app_server.py", "--port", "0", *(updates?.let { arrayOf("--updates", "$it") } ?: emptyArray()))
        fun smb(share: File) =
            Stub("bash", "stubs/smb.sh", "${freePort()}", "nasphoto", PASSWORD, "Megosztas", "$share")
    }
}

fun freePort(): Int = ServerSocket(0).use { it.localPort }

/** Runs a suspend call off the main thread while the main looper keeps turning, as on a phone. */
fun <T> await(block: suspend () -> T): T {
    val job = CoroutineScope(Dispatchers.IO).async { block() }
    while (!job.isCompleted) idleFor(10)
    return runBlocking { job.await() }
}

fun idleFor(millis: Long) {
    shadowOf(Looper.getMainLooper()).idle()
    Thread.sleep(millis)
}

/**
 * Turns the main looper until the condition holds (background work such as OCR runs meanwhile); with a
 * compose test's clock, frames go on too, so coroutines of the composition carry on.
 */
fun waitFor(clock: MainTestClock? = null, seconds: Int = 20, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + seconds * 1000
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        clock?.advanceTimeByFrame()
        idleFor(20)
    }
}

/** A JPEG with black text on white (a photographed plate, say), or a plain one without text. */
fun jpeg(file: File, text: String? = null, width: Int = 900, height: Int = 300): File {
    val image = BufferedImage(width, height, BufferedImage.TYPE_INT_RGB)
    image.createGraphics().apply {
        color = Color.WHITE
        fillRect(0, 0, width, height)
        if (text != null) {
            color = Color.BLACK
            font = Font(Font.SANS_SERIF, Font.BOLD, height / 3)
            drawString(text, width / 10, height * 2 / 3)
        }
        dispose()
    }
    ImageIO.write(image, "jpg", file)
    return file
}

/** A PNG holding a QR code of the text. */
fun qrImage(file: File, text: String): File {
    val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 400, 400)
    val image = BufferedImage(matrix.width, matrix.height, BufferedImage.TYPE_INT_RGB)
    for (x in 0 until matrix.width) for (y in 0 until matrix.height) {
        image.setRGB(x, y, if (matrix[x, y]) 0 else 0xFFFFFF)
    }
    ImageIO.write(image, "png", file)
    return file
}

/**
 * Singletons live as long as the process, and Robolectric runs every test in one: start each test's app
 * as a phone would, in a new one (the upload queue read back from the app's disk, the view-model
 * factory holding this test's Application, FileProvider's folders those of this test's app).
 */
fun freshProcess() {
    UploadQueue::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
    (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
}

/** freshProcess before a rule launches the activity. */
class FreshProcess : ExternalResource() {
    override fun before() = freshProcess()
}

/** Robolectric's native graphics crash when a decoder thread is the first to use them: start them here. */
fun nativeGraphicsOnMainThread() {
    android.graphics.BitmapFactory.decodeFile(jpeg(File.createTempFile("warm", ".jpg")).path)
}

/** The platform starts the manifest's providers with the app (WorkManager among them); Robolectric only when first asked. */
fun startProviders() {
    org.robolectric.Robolectric.setupContentProvider(
        androidx.startup.InitializationProvider::class.java, "hu.lorvivio.servicephoto.androidx-startup",
    )
}
