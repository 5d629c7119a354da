package hu.lorvivio.servicephoto

/** Egy autó feltöltésre váró fotói a sorban; a files nevek a tétel saját mappájában. */
data class QueuedBatch(
    val id: String,
    val plate: String,
    val captured: Long,
    val files: List<String>,
    val lastError: String?,
    val attempts: Int,
)
