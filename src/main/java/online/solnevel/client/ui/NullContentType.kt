/*
 * A content-type function that returns null for every item passed to it.
 */
package online.solnevel.client.ui

object NullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?) = null
}
