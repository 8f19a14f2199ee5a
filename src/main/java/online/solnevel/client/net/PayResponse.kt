/*
 * Payment reply; all fields have defaults, so missing keys decode to false or empty.
 */
package online.solnevel.client.net

import kotlinx.serialization.Serializable

@Serializable data class PayResponse(val ok: Boolean = false, val confirmation_url: String = "", val payment_id: String = "")
