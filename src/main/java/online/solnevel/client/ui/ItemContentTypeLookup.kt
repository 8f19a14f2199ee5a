/*
 * Maps a list index to the content type of the item there; bad indexes throw.
 */
package online.solnevel.client.ui

class ItemContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
