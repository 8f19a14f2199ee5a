/*
 * Describes a user record that kotlinx.serialization decodes from keyed data.
 */
package online.solnevel.client.net

import kotlinx.serialization.Serializable

/**
 * Only id must be present when decoding; any other missing key takes the default shown, so
 * has_access starts true and the nullable fields start null.
 */
@Serializable
data class User(
    val id: Int,
    val email: String = "",
    val phone: String = "",
    val full_name: String = "",
    val is_manager: Boolean = false,
    val role: String = "",
    val specialist_type: String = "",
    val avatar_path: String? = null,
    val email_verified_at: String? = null,
    val has_access: Boolean = true,
    val consents: Map<String, Boolean> = emptyMap(),
    val self_booking: Boolean = false,
    val gender: String? = null,
    val features: Features = Features()
)
