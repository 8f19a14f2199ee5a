/*
 * Serializable pair of option lists; either list decodes as empty when absent.
 */
package online.solnevel.client.net

import kotlinx.serialization.Serializable

@Serializable
data class MacroOptions(
    val activity: List<MacroOption> = emptyList(),
    val goal: List<MacroOption> = emptyList(),
)
