/*
 * Holds one appointment record as a kotlinx-serialization data class, with the snake_case property
 * names serving directly as the serialized keys.
 */
package online.solnevel.client.net

import kotlinx.serialization.Serializable

/**
 * Only id is required when decoding; a missing key takes its default, so a nullable field reads as
 * "" when absent but null when explicitly null.
 */
@Serializable
data class Appointment(
    val id: Int,
    val client_id: Int = 0,
    val specialist_id: Int = 0,
    val service_type: String = "",
    val scheduled_date: String = "",
    val scheduled_time: String? = "",
    val status: String = "",
    val comment: String? = "",
    val client_name: String = "",
    val client_email: String = "",
    val client_phone: String? = "",
    val specialist_name: String = "",
    val format: String = "offline",
    val video_url: String = "",
    val client_confirmed_at: String? = null,
    val reschedule_requested_at: String? = null,
    val reschedule_note: String = ""
)
