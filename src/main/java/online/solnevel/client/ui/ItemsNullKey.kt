/*
 * A key function that ignores its argument and returns null for any item.
 */
package online.solnevel.client.ui

object ItemsNullKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
