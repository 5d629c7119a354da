/*
 * Reads an image file, runs ML Kit's on-device Latin text recognizer on it, and turns the
 * recognized lines into plate candidates through PlateRules.normalize. Lines are tried tallest
 * first, so on equal score text from larger lines ranks earlier. Only if no single line yields a
 * plate are ordered pairs of lines joined and tried. The result is best first, without duplicates,
 * and empty when nothing matches.
 */
package hu.lorvivio.servicephoto

import android.content.Context
import android.net.Uri
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.Text
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.TextRecognizer
import com.google.mlkit.vision.text.latin.TextRecognizerOptions
import java.io.File
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Rendszámfelismerés képfájlból a Google ML Kit on-device szöveg-felismerőjével.
 * Több jelöltet ad vissza pontossági sorrendben, nem egyet.
 */
object PlateRecognizer {

    /**
     * Built on first use and then reused by every call.
     */
    private val recognizer: TextRecognizer by lazy {
        TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS)
    }
    /**
     * Needs at least one separator after H or HU, so "HU ABC-123" loses its prefix but "HUN123" is
     * left as it is.
     */
    private val countryPrefix = Regex("""^(H|HU)[\s·.]+""")

    suspend fun recognize(context: Context, file: File): List<String> {
        val inputImage = InputImage.fromFilePath(context, Uri.fromFile(file))
        // A failed ML Kit task is rethrown from this suspend call.
        val text = suspendCancellableCoroutine<Text> { cont ->
            recognizer.process(inputImage)
                .addOnSuccessListener { cont.resume(it) }
                .addOnFailureListener { cont.resumeWithException(it) }
        }

        // Lines with no bounding box count as height 0 and go last; this order drives both the
        // order counter and the eight-line limit below.
        val allLines = text.textBlocks
            .flatMap { it.lines }
            .sortedByDescending { it.boundingBox?.height() ?: 0 }
            .map { it.text }

        data class Scored(val plate: String, val score: Int, val order: Int)

        // Jelöltek score-ral és felvételi sorrenddel: a kisebb score nyer,
        // azonos score-nál a korábban felvett jelölt kerül előre.
        val seen = mutableListOf<Scored>()
        var order = 0
        fun consider(line: String, penalty: Int = 0) {
            // Trimming and uppercasing come first because the regex is anchored at the start and
            // written in capitals.
            val stripped = line.trim().uppercase().replace(countryPrefix, "")
            for (candidate in listOf(stripped, line)) {
                PlateRules.normalize(candidate)?.let { seen += Scored(it.plate, it.score + penalty, order++) }
            }
        }

        // 1) Minden felismert sor normalizálása.
        allLines.forEach { consider(it) }

        // 2) Csak ha egy sor sem illett: sor-kombinációk, büntetéssel.
        if (seen.isEmpty()) {
            // Eight lines give at most 8 × 7 = 56 ordered pairs, each joined in both orders.
            val lines = allLines.take(8)
            for (i in lines.indices) {
                for (j in lines.indices) {
                    if (i == j) continue
                    // The hyphen usually becomes the last separator, so PlateRules splits letters
                    // from digits there; penalty 2 costs the same as one character fix.
                    consider("${lines[i]}-${lines[j]}", penalty = 2)
                }
            }
        }

        // distinct keeps the first copy, so a plate found several times stays at its best rank.
        return seen
            .sortedWith(compareBy<Scored> { it.score }.thenBy { it.order })
            .map { it.plate }
            .distinct()
    }
}
