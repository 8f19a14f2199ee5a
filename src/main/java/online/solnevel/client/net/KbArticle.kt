/*
 * Serializable article record; defaults make every key optional, and snake_case property names
 * match the serialized key names exactly.
 */
package online.solnevel.client.net

import kotlinx.serialization.Serializable

@Serializable
data class KbArticle(
    val id: Int = 0,
    val title: String = "",
    val summary: String = "",
    val body: String = "",
    val category: String = "",
    val author_name: String = "",
    val author_role: String = ""
)
