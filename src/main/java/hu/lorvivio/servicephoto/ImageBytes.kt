package hu.lorvivio.servicephoto

// Bájt-szintű képellenőrzés (JPEG, PNG vagy ftyp-alapú fejléc).
object ImageBytes {
    fun looksLikeImage(b: ByteArray): Boolean {
        // Input shorter than 12 bytes is never accepted, even with a valid JPEG start.
        if (b.size < 12) return false
        if (b[0] == 0xFF.toByte() && b[1] == 0xD8.toByte()) return true
        if (b[0] == 0x89.toByte() && b[1] == 0x50.toByte() && b[2] == 0x4E.toByte()) return true
        // Otherwise accepted only when bytes 4..7 hold the ftyp tag.
        return b[4] == 0x66.toByte() && b[5] == 0x74.toByte() && b[6] == 0x79.toByte() && b[7] == 0x70.toByte()
    }

    // A JPEG adat elé került '\r\n' vagy '\n' előtagot eltávolítja.
    fun repaired(b: ByteArray): ByteArray {
        // Only one leading CRLF or LF is stripped, and only when the JPEG marker follows it
        // directly.
        if (b.size > 4 && b[0] == 0x0D.toByte() && b[1] == 0x0A.toByte() &&
            b[2] == 0xFF.toByte() && b[3] == 0xD8.toByte()) return b.copyOfRange(2, b.size)
        if (b.size > 3 && b[0] == 0x0A.toByte() &&
            b[1] == 0xFF.toByte() && b[2] == 0xD8.toByte()) return b.copyOfRange(1, b.size)
        return b
    }
}
