package online.solnevel.client.ui

/**
 * Returns null for every item, so no item gets a key of its own.
 */
private object ItemKeyDefault : (Any?) -> Any? {
    override fun invoke(it: Any?): Any? = null
}
