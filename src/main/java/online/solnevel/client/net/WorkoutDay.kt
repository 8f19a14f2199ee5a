package online.solnevel.client.net

import kotlinx.serialization.Serializable

/** One day of the workout journal. */
@Serializable
data class WorkoutDay(
    val date: String,
    val items: List<WorkoutSet> = emptyList(),
)
