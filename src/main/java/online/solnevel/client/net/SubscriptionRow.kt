/*
 * Holds one subscription entry decoded through kotlinx.serialization.
 */
package online.solnevel.client.net

import kotlinx.serialization.Serializable

/**
 * Missing keys decode to zero or empty-string defaults, and property names serve as the keys.
 */
@Serializable
data class SubscriptionRow(
    val id: Int = 0,
    val tariff_name: String = "",
    val start_date: String = "",
    val end_date: String = "",
    val days_left: Int = 0,
)
