/*
 * A serializable code and label pair, where each field becomes an empty string when absent from
 * the input.
 */
package online.solnevel.client.net

import kotlinx.serialization.Serializable

@Serializable
data class LibCategory(val code: String = "", val label: String = "")
