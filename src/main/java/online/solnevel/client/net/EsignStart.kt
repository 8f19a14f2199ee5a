/*
 * Holds one kotlinx-serializable record, and its property names are used directly as the encoded
 * keys.
 */
package online.solnevel.client.net

import kotlinx.serialization.Serializable

/**
 * Defaults make every key optional when decoding, and only demo_code accepts null.
 */
@Serializable
data class EsignStart(
    val request_id: Int = 0,
    val channel: String = "",
    val destination: String = "",
    val expires_in: Int = 600,
    val doc_hash: String = "",
    val preview_url: String = "",
    val title: String = "",
    val demo_code: String? = null
)
