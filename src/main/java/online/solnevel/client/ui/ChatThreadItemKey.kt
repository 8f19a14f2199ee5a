/*
 * Turns a function of index and item into a key lookup by index alone.
 */
package online.solnevel.client.ui

private class ChatThreadItemKey(private val key: (Int, Any?) -> Any, private val items: List<Any?>) :
    (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(index, items[index])
    }
}
