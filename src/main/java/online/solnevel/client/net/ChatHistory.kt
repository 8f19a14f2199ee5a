package online.solnevel.client.net

import kotlinx.serialization.Serializable

/** A 1:1 thread: its messages, oldest first, and the caller's own id. */
@Serializable
data class ChatHistory(
    val my_id: Int = 0,
    val messages: List<ChatMessage> = emptyList(),
)
