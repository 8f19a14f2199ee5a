package online.solnevel.client.net

import kotlinx.serialization.Serializable

/** Reply of /me: a missing session reads as not authenticated, with no user. */
@Serializable
data class MeResponse(
    val authenticated: Boolean = false,
    val user: User? = null,
)
