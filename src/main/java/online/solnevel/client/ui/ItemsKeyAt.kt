package online.solnevel.client.ui

/** Maps a list index to the key of the item at that index. */
class ItemsKeyAt(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    /**
     * Throws IndexOutOfBoundsException when index is outside items.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
