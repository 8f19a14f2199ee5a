package online.solnevel.client.net

import kotlinx.serialization.Serializable

/** A group chat the client belongs to. */
@Serializable
data class ChatGroup(
    val id: Int,
    val title: String = "",
    val members_count: Int = 0,
)
