/*
 * Serializable photo record; every field has a default, so JSON missing any key still decodes,
 * with angle falling back to "front".
 */
package online.solnevel.client.net

import kotlinx.serialization.Serializable

@Serializable
data class ProgressPhoto(
    val id: Int = 0,
    val date: String = "",
    val file_path: String = "",
    val note: String = "",
    val angle: String = "front",
    val weight: Double? = null,
    val is_hidden: Int = 0,
)
