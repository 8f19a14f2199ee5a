/*
 * Serializable title and text pair; either field defaults to empty when missing during decoding.
 */
package online.solnevel.client.net

import kotlinx.serialization.Serializable

@Serializable
data class GuideItem(
    val title: String = "",
    val text: String = "",
)
