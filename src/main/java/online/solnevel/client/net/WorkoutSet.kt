package online.solnevel.client.net

import kotlinx.serialization.Serializable

/** One exercise line of a workout day. */
@Serializable
data class WorkoutSet(
    val exercise_name: String = "",
    val weight: Double? = null,
    val reps: Int? = null,
    val sets: Int? = null,
    val note: String = "",
)
