// Stand-in for ML Kit's recognized text (com.google.mlkit:text-recognition): the blocks, their
// lines, each line's text and bounding box, which PlateRecognizer reads.
package com.google.mlkit.vision.text

import android.graphics.Rect

class Text(val textBlocks: List<TextBlock>) {
    class TextBlock(val lines: List<Line>)

    class Line(val text: String, val boundingBox: Rect?)
}
