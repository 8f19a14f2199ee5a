/*
 * Gives every index a null content type, and an out-of-range index still throws.
 */
package online.solnevel.client.ui

private class ChatThreadItemType(private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
