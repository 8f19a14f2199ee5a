/*
 * Decodes one client task record, using the property names directly as serialized keys.
 */
package online.solnevel.client.net

import kotlinx.serialization.Serializable

/**
 * Defaults let absent keys decode, and only completed_at is nullable.
 */
@Serializable
data class ControlTask(
    val id: Int = 0,
    val client_id: Int = 0,
    val task_type: String = "",
    val title: String = "",
    val due_date: String = "",
    val status: String = "",
    val comment: String = "",
    val specialist_name: String = "",
    val client_name: String = "",
    val completed_at: String? = null,
)
