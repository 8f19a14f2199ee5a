/*
 * Decodes a response holding a list of slot strings, and a missing list becomes empty.
 */
package online.solnevel.client.net

import kotlinx.serialization.Serializable

@Serializable data class SlotsResponse(val slots: List<String> = emptyList())
