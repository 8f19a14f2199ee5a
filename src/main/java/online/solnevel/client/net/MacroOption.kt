/*
 * Serializable option; each field has a default, so decoding accepts input missing any key.
 */
package online.solnevel.client.net

import kotlinx.serialization.Serializable

@Serializable
data class MacroOption(
    val code: String = "",
    val label: String = "",
    val factor: Double? = null,
    val adjust: Double? = null,
)
