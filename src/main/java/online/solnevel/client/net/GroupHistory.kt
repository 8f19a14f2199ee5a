package online.solnevel.client.net

import kotlinx.serialization.Serializable

/** Group messages after the asked id, oldest first, and the caller's own id. */
@Serializable
data class GroupHistory(
    val my_id: Int = 0,
    val messages: List<GroupMessage> = emptyList(),
)
