/*
 * Models a gift redemption reply; if the ok key is absent, ok decodes as false.
 */
package online.solnevel.client.net

import kotlinx.serialization.Serializable

@Serializable
data class GiftRedeemResult(
    val ok: Boolean = false,
    val tariff_name: String = "",
    val end_date: String = ""
)
