package online.solnevel.client.net

import kotlinx.serialization.Serializable

/**
 * One line of a shopping list: a product and the grams to buy.
 */
@Serializable
data class ShoppingItem(
    val name: String = "",
    val grams: Double = 0.0,
)
