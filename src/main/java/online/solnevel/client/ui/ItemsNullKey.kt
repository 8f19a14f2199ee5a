package online.solnevel.client.ui

/**
 * Key function giving null for every item, whatever its value.
 */
object ItemsNullKey : Function1<Any?, Nothing?> {
    override fun invoke(p1: Any?): Nothing? = null
}
