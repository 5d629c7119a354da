// Stand-in for ML Kit's TextRecognizer: process(InputImage) gives a Task<Text> (the served
// play-services-tasks), with the reading done by Debian's tesseract-ocr (README.md).
package com.google.mlkit.vision.text

import com.google.android.gms.tasks.Task
import com.google.mlkit.vision.common.InputImage

interface TextRecognizer {
    fun process(image: InputImage): Task<Text>
}
