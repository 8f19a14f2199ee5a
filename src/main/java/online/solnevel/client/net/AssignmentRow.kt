package online.solnevel.client.net

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/** A specialist's assignment; completion is judged by completed_at alone. */
@Serializable
data class AssignmentRow(
    val id: Int,
    val client_id: Int = 0,
    val assignment_type: String = "",
    val title: String = "",
    val specialist_name: String = "",
    val created_at: String = "",
    val due_date: String? = null,
    val completed_at: String? = null,
    val repeat_days: Int = 0,
    val data: JsonObject = JsonObject(emptyMap()),
)
