/*
 * Wraps a single count value, and a missing count key decodes as zero.
 */
package online.solnevel.client.net

import kotlinx.serialization.Serializable

@Serializable
data class CountResponse(
    val count: Int = 0,
)
