package online.solnevel.client.net

import kotlinx.serialization.Serializable

/**
 * Sharing state between the current user and another user.
 */
@Serializable
data class ShareDetail(
    val granted: Boolean = false,
    val unsigned: Boolean = false,
)
