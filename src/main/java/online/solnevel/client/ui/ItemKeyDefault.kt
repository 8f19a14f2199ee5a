package online.solnevel.client.ui

/**
 * Returns null for every item, whatever its value or type, so no item gets a key of its own.
 */
object ItemKeyDefault : (Any?) -> Any? {
    override fun invoke(it: Any?): Any? = null
}
