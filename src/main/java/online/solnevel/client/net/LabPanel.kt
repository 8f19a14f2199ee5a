/*
 * Holds one lab panel and its list of results, decoded by kotlinx.serialization.
 */
package online.solnevel.client.net

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so keys missing from the input decode as zero or empty values.
 */
@Serializable
data class LabPanel(
  val id: Int = 0,
  val date: String = "",
  val lab_name: String = "",
  val comment: String = "",
  val results: List<LabResult> = emptyList()
)
