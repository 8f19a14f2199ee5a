/*
 * Holds one lab result as a serializable record: a marker's value, unit and reference range.
 */
package online.solnevel.client.net

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so missing keys decode to zero, null or empty text instead of
 * failing.
 */
@Serializable
data class LabResult(
    val id: Int = 0,
    val marker_id: Int = 0,
    val value: Double? = null,
    val text_value: String = "",
    val unit: String = "",
    val ref_low: Double? = null,
    val ref_high: Double? = null,
    val ref_display: String = "",
    val ref_label: String = "",
    val comment: String = "",
    val marker_name: String = "",
    val code: String = "",
    val category: String = "",
)
