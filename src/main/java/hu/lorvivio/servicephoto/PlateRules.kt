/*
 * Turns raw text into a LETTERS-DIGITS plate of 3–6 letters and 1–4 digits, 6 or 7 characters in
 * all, or rejects it. normalize picks where the letters end, from the last separator or by trying
 * every split, and format forces each side into shape while counting substitutions. A score is two
 * per substitution plus one unless the shape is 3 or 4 letters with 3 digits, so lower is better.
 */
package hu.lorvivio.servicephoto

/**
 * Rendszámok szabályalapú normalizálása: 3–6 betű és 1–4 számjegy, legfeljebb két
 * karakter-kijavítással (pl. O↔0, I/L↔1, Z↔2, S↔5, G↔6, B↔8, Q/D→0, T→7).
 */
object PlateRules {

    private val toLetterMap = mapOf('0' to 'O', '1' to 'I', '2' to 'Z', '5' to 'S', '6' to 'G', '8' to 'B')
    /**
     * Q, D, L and T map only to digits, never back to letters.
     */
    private val toDigitMap = mapOf('O' to '0', 'Q' to '0', 'D' to '0', 'I' to '1', 'L' to '1', 'Z' to '2', 'S' to '5', 'G' to '6', 'T' to '7', 'B' to '8')

    data class Result(val plate: String, val score: Int)

    private fun isDigit(c: Char) = c in '0'..'9'
    private fun isLetter(c: Char) = c in 'A'..'Z'
    private fun isSeparator(c: Char) = c == '-' || c == ' ' || c == '·' || c == '.'

    /** A nyers szövegből a legjobb (legkisebb score-ú) értelmezhető rendszám, vagy null. */
    fun normalize(raw: String): Result? {
        val chars = raw.uppercase().filter { isLetter(it) || isDigit(it) || isSeparator(it) }
        val core = chars.filter { !isSeparator(it) }
        // Any other length returns null before a split is tried.
        if (core.length !in 6..7) return null

        val trimmed = chars.trim('-', '·', '.', ' ')
        // Only the last separator counts: "AB C-123" gives 3 letters (A, B, C) and 3 digits.
        val dashIndex = trimmed.indexOfLast { isSeparator(it) }
        val splitOptions = if (dashIndex >= 0) {
            val prefixCore = trimmed.substring(0, dashIndex).count { !isSeparator(it) }
            listOf(prefixCore)
        } else (3..6).toList()

        var best: Result? = null
        for (letterCount in splitOptions) {
            val digitCount = core.length - letterCount
            if (letterCount !in 3..6 || digitCount !in 1..4) continue
            val (plate, fixes) = format(core, letterCount) ?: continue
            // A 3 vagy 4 betű + 3 számjegy alak kisebb score-t kap.
            val chunkBonus = if (letterCount == 3 && digitCount == 3 || letterCount == 4 && digitCount == 3) 1 else 0
            // Example without a separator, "AB0123": 3 letters turns 0 into O, one fix, score 2; 4
            // letters needs two fixes and leaves two digits, score 5; 5 letters needs three fixes
            // and is rejected, so "ABO-123" wins.
            val score = fixes * 2 + (1 - chunkBonus)
            // Strict less-than keeps the smaller letter count when scores tie.
            if (best == null || score < best.score) best = Result(plate, score)
        }
        return best
    }

    private fun format(chars: String, letterCount: Int): Pair<String, Int>? {
        val letters = StringBuilder()
        val digits = StringBuilder()
        var fixes = 0
        var index = 0
        for (char in chars) {
            if (index < letterCount) {
                if (isLetter(char)) { letters.append(char) }
                else { letters.append(toLetterMap[char] ?: return null); fixes += 1 }
            } else {
                if (isDigit(char)) { digits.append(char) }
                else { digits.append(toDigitMap[char] ?: return null); fixes += 1 }
            }
            index += 1
        }
        // The text may differ from the returned plate in at most two characters.
        if (fixes > 2) return null
        return "$letters-$digits" to fixes
    }

    /** Manuális bevitel javítása: csak betűk, számjegyek és kötőjel maradnak. */
    fun sanitize(input: String): String = input.uppercase().filter { isLetter(it) || isDigit(it) || it == '-' }
}
