/*
 * Models one gift code record for kotlinx.serialization; every field has a default, so a key
 * missing from the input takes that default.
 */
package online.solnevel.client.net

import kotlinx.serialization.Serializable

@Serializable
data class GiftCode(
    val id: Int = 0,
    val code: String = "",
    val tariff_id: Int = 0,
    val tariff_name: String = "",
    val months: Int = 1,
    val amount: Double = 0.0,
    val status: String = "",
    val created_at: String = ""
)
