package online.solnevel.client.net

import kotlinx.serialization.Serializable

/** One weight measurement; date is yyyy-MM-dd. */
@Serializable
data class Measurement(
    val id: Int = 0,
    val date: String = "",
    val weight: Double? = null,
)
