// Stand-in for ML Kit's TextRecognition.getClient: hands the image to the tesseract command line
// (TSV output: each word with its block, paragraph, line and box) and groups the words into ML Kit's
// blocks and lines. The command is "tesseract" on the PATH, or the TESSERACT environment variable.
package com.google.mlkit.vision.text

import android.graphics.Rect
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.latin.TextRecognizerOptions
import java.io.File
import java.io.IOException
import java.util.concurrent.Executors

object TextRecognition {
    private val executor = Executors.newSingleThreadExecutor()

    @JvmStatic
    fun getClient(options: TextRecognizerOptions): TextRecognizer = object : TextRecognizer {
        override fun process(image: InputImage) = Tasks.call(executor) { recognize(image.bytes) }
    }

    private fun recognize(bytes: ByteArray): Text {
        val input = File.createTempFile("ocr", ".img").apply { writeBytes(bytes) }
        try {
            val process = ProcessBuilder(System.getenv("TESSERACT") ?: "tesseract", input.path, "stdout", "tsv")
                .redirectError(ProcessBuilder.Redirect.DISCARD)
                .start()
            val tsv = process.inputStream.bufferedReader().readLines()
            if (process.waitFor() != 0) throw IOException("tesseract failed with exit code ${process.exitValue()}")
            return parse(tsv)
        } finally {
            input.delete()
        }
    }

    /** Level-5 rows are words: block, paragraph and line numbers group them, left/top/width/height box them. */
    private fun parse(tsv: List<String>): Text {
        class Word(val block: Int, val line: String, val text: String, val box: Rect)
        val words = tsv.drop(1).mapNotNull { row ->
            val c = row.split('\t')
            if (c.size < 12 || c[0] != "5" || c[11].isBlank()) return@mapNotNull null
            val (left, top, width, height) = c.subList(6, 10).map { it.toInt() }
            Word(c[2].toInt(), "${c[2]}/${c[3]}/${c[4]}", c[11].trim(), Rect(left, top, left + width, top + height))
        }
        val blocks = words.groupBy { it.block }.values.map { blockWords ->
            val lines = blockWords.groupBy { it.line }.values.map { lineWords ->
                val box = Rect(lineWords.first().box).apply { lineWords.forEach { union(it.box) } }
                Text.Line(lineWords.joinToString(" ") { it.text }, box)
            }
            Text.TextBlock(lines)
        }
        return Text(blocks)
    }
}
