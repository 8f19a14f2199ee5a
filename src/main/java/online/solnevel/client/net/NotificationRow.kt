/*
 * Decodable notification record; fields other than id have defaults, so absent keys still decode.
 */
package online.solnevel.client.net

import kotlinx.serialization.Serializable

@Serializable data class NotificationRow(val id: Int, val type: String = "", val title: String = "", val body: String = "", val is_read: Boolean = false, val created_at: String = "")
