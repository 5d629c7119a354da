/*
 * A content-type function that returns null for every item.
 */
package hu.lorvivio.servicephoto

internal object NullContentType: (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
