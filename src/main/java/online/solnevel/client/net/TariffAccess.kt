/*
 * Flags for trainer and doctor access, both true when absent from the decoded data.
 */
package online.solnevel.client.net

import kotlinx.serialization.Serializable

@Serializable
data class TariffAccess(
    val trainer: Boolean = true,
    val doctor: Boolean = true,
    val tariff_name: String? = null,
)
