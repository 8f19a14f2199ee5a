/*
 * Bundles a cycle's status, log rows and phases; the defaults let decoding succeed when any field
 * is missing.
 */
package online.solnevel.client.net

import kotlinx.serialization.Serializable

@Serializable
data class CycleData(
    val status: CycleStatus = CycleStatus(),
    val log: List<CycleLogRow> = emptyList(),
    val phases: List<CyclePhase> = emptyList(),
)
