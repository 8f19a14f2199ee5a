/*
 * Holds one tariff record decoded from JSON with kotlinx.serialization; property names match the
 * snake_case keys exactly.
 */
package online.solnevel.client.net

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonPrimitive

/**
 * Only id is required and absent keys take the defaults; the includes_ flags stay raw
 * JsonPrimitive, so a string, number or boolean value all decode.
 */
@Serializable
data class TariffRow(
    val id: Int,
    val name: String = "",
    val description: String = "",
    val price: Double = 0.0,
    val duration_days: Int = 30,
    val price_quarter: Double = 0.0,
    val quarter_months: Int = 3,
    val quarter_discount_pct: Int = 0,
    val includes_training: JsonPrimitive? = null,
    val includes_nutrition: JsonPrimitive? = null,
    val includes_analysis: JsonPrimitive? = null,
    val includes_doctor: JsonPrimitive? = null,
    val old_price: Double = 0.0,
    val medical_price: Double = 0.0
)
