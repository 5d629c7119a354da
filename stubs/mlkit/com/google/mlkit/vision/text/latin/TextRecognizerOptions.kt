// Stand-in for ML Kit's Latin-script recognizer options: only DEFAULT_OPTIONS, which
// PlateRecognizer passes to TextRecognition.getClient.
package com.google.mlkit.vision.text.latin

class TextRecognizerOptions private constructor() {
    companion object {
        @JvmField
        val DEFAULT_OPTIONS = TextRecognizerOptions()
    }
}
