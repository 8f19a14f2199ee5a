package online.solnevel.client.net

import kotlinx.serialization.Serializable

/** A member of a group chat. */
@Serializable
data class GroupMember(
    val id: Int,
    val full_name: String = "",
    val role: String = "",
)
