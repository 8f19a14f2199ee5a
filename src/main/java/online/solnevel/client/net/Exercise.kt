package online.solnevel.client.net

import kotlinx.serialization.Serializable

/** An exercise of the catalog. */
@Serializable
data class Exercise(
    val id: Int,
    val name: String = "",
)
