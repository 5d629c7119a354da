// Stand-in for ML Kit's InputImage (com.google.mlkit:vision-common), whose recognizer needs native
// Android code that can't run here: only fromFilePath, which PlateRecognizer calls. It reads the
// image's bytes at once, so an unreadable file fails here with an IOException, as ML Kit's does.
package com.google.mlkit.vision.common

import android.content.Context
import android.net.Uri
import java.io.IOException

class InputImage private constructor(val bytes: ByteArray) {
    companion object {
        @JvmStatic
        @Throws(IOException::class)
        fun fromFilePath(context: Context, uri: Uri): InputImage =
            InputImage(
                context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
                    ?: throw IOException("Cannot open $uri"),
            )
    }
}
