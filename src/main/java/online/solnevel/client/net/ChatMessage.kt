package online.solnevel.client.net

import kotlinx.serialization.Serializable

/** One 1:1 chat message; file_path is set for a photo attachment. */
@Serializable
data class ChatMessage(
    val id: Int,
    val sender_id: Int = 0,
    val receiver_id: Int = 0,
    val content: String = "",
    val file_path: String? = null,
    val created_at: String = "",
)
