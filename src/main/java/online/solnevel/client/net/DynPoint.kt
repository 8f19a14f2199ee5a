/*
 * Holds one serializable reading: optional numeric value, unit, date and lab name.
 */
package online.solnevel.client.net

import kotlinx.serialization.Serializable

/**
 * Defaults let decoding succeed when any field is absent; missing value stays null.
 */
@Serializable
data class DynPoint(
    val value: Double? = null,
    val unit: String = "",
    val date: String = "",
    val lab_name: String = ""
)
