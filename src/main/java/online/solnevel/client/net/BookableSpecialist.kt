/*
 * Holds one specialist record for kotlinx.serialization; every property has a default, so absent
 * keys decode to that default.
 */
package online.solnevel.client.net

import kotlinx.serialization.Serializable

/**
 * A missing avatar_path decodes as null, and video defaults to true while has_schedule and
 * ids_granted default to false.
 */
@Serializable
data class BookableSpecialist(
    val id: Int = 0,
    val full_name: String = "",
    val specialist_type: String = "",
    val avatar_path: String? = null,
    val has_schedule: Boolean = false,
    val role_label: String = "",
    val video: Boolean = true,
    val ids_granted: Boolean = false,
)
