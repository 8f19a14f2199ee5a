/*
 * Holds one service provider record for kotlinx.serialization; every property has a default, so
 * keys missing from input take those defaults.
 */
package online.solnevel.client.net

import kotlinx.serialization.Serializable

/**
 * Property names double as serial keys, such as full_name.
 */
@Serializable
data class ServiceProvider(
    val id: Int = 0,
    val full_name: String = "",
    val specialist_type: String = "",
    val role_label: String = "",
    val avatar_path: String? = null,
    val can_practice: Boolean = false,
    val entity: String = "",
    val inn: String = "",
    val license_number: String = "",
    val license_scope: String = ""
)
