package online.solnevel.client.net

import kotlinx.serialization.Serializable

/**
 * DTO фазы цикла.
 */
@Serializable
data class CyclePhase(
    val code: String = "",
    val name: String = "",
    val hint: String = ""
)
