/*
 * Builds a multipart/form-data request body that streams one file from disk between a precomputed
 * text prefix and a closing boundary. The init block assembles the header bytes for the plain
 * fields and the file part once, and contentLength and writeTo both rely on these bytes.
 */
package hu.lorvivio.servicephoto

import java.io.File
import java.util.UUID
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody
import okio.BufferedSink
import okio.source

class FileMultipartBody(
    fields: List<Pair<String, String>>,
    fileField: String,
    fileName: String,
    private val file: File,
    fileType: String = "image/jpeg",
) : RequestBody() {
    /**
     * Random per instance, so the boundary text is unlikely to occur inside field values or file
     * content.
     */
    private val boundary = "Boundary-${UUID.randomUUID()}"
    private val head: ByteArray
    private val tail: ByteArray

    init {
        val sb = StringBuilder()
        for ((k, v) in fields) {
            sb.append("--").append(boundary).append("\r\n")
            sb.append("Content-Disposition: form-data; name=\"").append(k).append("\"\r\n\r\n")
            sb.append(v).append("\r\n")
        }
        sb.append("--").append(boundary).append("\r\n")
        sb.append("Content-Disposition: form-data; name=\"").append(fileField)
            .append("\"; filename=\"").append(fileName).append("\"\r\n")
        sb.append("Content-Type: ").append(fileType).append("\r\n\r\n")
        head = sb.toString().toByteArray(Charsets.UTF_8)
        tail = ("\r\n--$boundary--\r\n").toByteArray(Charsets.UTF_8)
    }

    override fun contentType() = "multipart/form-data; boundary=$boundary".toMediaType()
    /**
     * Counts exactly the bytes writeTo emits, so the file must not change size between the two
     * calls.
     */
    override fun contentLength() = head.size.toLong() + file.length() + tail.size
    override fun writeTo(sink: BufferedSink) {
        sink.write(head)
        file.source().use { sink.writeAll(it) }
        sink.write(tail)
    }
}
