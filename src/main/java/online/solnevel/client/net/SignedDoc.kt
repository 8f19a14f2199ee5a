/*
 * Holds one signed-document record decoded by kotlinx.serialization, with missing fields
 * defaulting to zero or empty strings.
 */
package online.solnevel.client.net

import kotlinx.serialization.Serializable

@Serializable data class SignedDoc(val id: Int = 0, val doc_code: String = "", val title: String = "", val method: String = "", val signed_at: String = "")
