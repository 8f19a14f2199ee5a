package online.solnevel.client.net

import kotlinx.serialization.Serializable

/** One group chat message; file_path is set for a photo attachment. */
@Serializable
data class GroupMessage(
    val id: Int,
    val sender_id: Int = 0,
    val sender_name: String = "",
    val content: String = "",
    val file_path: String? = null,
    val created_at: String = "",
)
