/*
 * Decodes a login reply into a success flag and an optional user.
 */
package online.solnevel.client.net

import kotlinx.serialization.Serializable

@Serializable data class LoginResponse(val ok: Boolean = false, val user: User? = null)
