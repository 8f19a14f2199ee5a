/*
 * Holds one cycle log entry; the start date stays an unparsed string.
 */
package online.solnevel.client.net

import kotlinx.serialization.Serializable

@Serializable
data class CycleLogRow(
    val start_date: String = "",
    val note: String = "",
)
