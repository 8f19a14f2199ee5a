/*
 * Serializable dated point; absent JSON fields decode to an empty date or null.
 */
package online.solnevel.client.net

import kotlinx.serialization.Serializable

@Serializable
data class ProgressPoint(
    val log_date: String = "",
    val weight: Double? = null,
    val volume: Double? = null
)
