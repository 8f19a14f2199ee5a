/*
 * Describes one client record decoded with kotlinx.serialization.
 */
package online.solnevel.client.net

import kotlinx.serialization.Serializable

/**
 * Only id is required; absent keys decode as empty strings, or null for avatar_path.
 */
@Serializable
data class ClientRow(
    val id: Int,
    val email: String = "",
    val phone: String = "",
    val full_name: String = "",
    val avatar_path: String? = null,
    val specialist_type: String = "",
    val created_at: String = "",
    val assigned_at: String = "",
)
