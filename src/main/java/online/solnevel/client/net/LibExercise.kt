/*
 * Describes one library exercise, decoded from serialized data through kotlinx.serialization.
 */
package online.solnevel.client.net

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so decoding succeeds when keys are absent.
 */
@Serializable
data class LibExercise(
    val id: Int = 0,
    val name: String = "",
    val description: String = "",
    val video_url: String? = null,
    val category: String = "",
    val scope: String = "",
    val technique: String? = null,
)
