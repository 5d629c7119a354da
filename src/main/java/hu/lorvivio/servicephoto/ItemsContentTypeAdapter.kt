/*
 * Turns a content-type function on photo items into a lookup by list index; an index outside items
 * throws.
 */
package hu.lorvivio.servicephoto

internal class ItemsContentTypeAdapter(
    private val contentType: (PhotoItem) -> Any?,
    private val items: List<PhotoItem>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
