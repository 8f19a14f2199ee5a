package online.solnevel.client.ui

/** Maps a list index to the key of the item at that index. */
class ItemsKeyAt(
    private val key: Function1<Any?, Any>,
    private val items: List<Any?>,
) : Function1<Int, Any> {
    /**
     * Throws IndexOutOfBoundsException when i is outside items.
     */
    override fun invoke(i: Int): Any = key.invoke(items[i])
}
