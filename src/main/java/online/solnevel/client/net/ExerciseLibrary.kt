package online.solnevel.client.net

import kotlinx.serialization.Serializable

/** The exercise library: its exercises and the category names to filter them by. */
@Serializable
data class ExerciseLibrary(
    val items: List<LibExercise> = emptyList(),
    val categories: List<String> = emptyList(),
)
