package online.solnevel.client.net

import kotlinx.serialization.Serializable

/** The workout journal: days, newest first, and every exercise name in it. */
@Serializable
data class WorkoutLog(
    val days: List<WorkoutDay> = emptyList(),
    val exercises: List<String> = emptyList(),
)
