/*
 * Serializable invoice request record; each field has a default, so decoding tolerates missing
 * keys.
 */
package online.solnevel.client.net

import kotlinx.serialization.Serializable

@Serializable
data class InvoiceRequestRow(
    val id: Int = 0,
    val note: String = "",
    val status: String = "",
    val created_at: String = ""
)
