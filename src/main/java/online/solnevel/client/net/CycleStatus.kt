package online.solnevel.client.net

import kotlinx.serialization.Serializable

// DTO статуса цикла.
@Serializable
data class CycleStatus(
    val has_data: Boolean = false,
    val day: Int? = null,
    val cycle_length: Int? = null,
    val phase: String = "",
    val phase_name: String = "",
    val phase_hint: String = "",
    val last_start: String = "",
    val next_expected: String = "",
    val history: List<String> = emptyList(),
)
