/*
 * Serializable holder of medical records and a note; absent fields decode as empty.
 */
package online.solnevel.client.net

import kotlinx.serialization.Serializable

@Serializable
data class MedRecords(val records: List<MedRecord> = emptyList(), val note: String = "")
