/*
 * Serializable per-day record with an optional target and an actual count that defaults to zero
 * when absent.
 */
package online.solnevel.client.net

import kotlinx.serialization.Serializable

@Serializable
data class StepPlanProgressEntry(
    val date: String = "",
    val target: Int? = null,
    val actual: Int = 0,
)
