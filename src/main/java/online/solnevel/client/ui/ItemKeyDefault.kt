package online.solnevel.client.ui

/**
 * Returns null for every item, whatever its value or type.
 */
object ItemKeyDefault : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? = null
}
