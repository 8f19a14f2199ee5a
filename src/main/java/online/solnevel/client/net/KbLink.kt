/*
 * Serializable value type holding one link record's identifier, text fields and creator details.
 */
package online.solnevel.client.net

import kotlinx.serialization.Serializable

/**
 * The defaults make each property optional, so decoding input that lacks a key still succeeds.
 */
@Serializable
data class KbLink(
    val id: Int = 0,
    val title: String = "",
    val summary: String = "",
    val category: String = "",
    val note: String = "",
    val created_at: String = "",
    val specialist_name: String = ""
)
