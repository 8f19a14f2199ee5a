/*
 * Holds one food search hit with nutrient values per 100 grams, decodable via
 * kotlinx.serialization.
 */
package online.solnevel.client.net

import kotlinx.serialization.Serializable

/**
 * Defaults let decoding succeed when fields are missing, yielding empty strings or zero.
 */
@Serializable
data class FoodSearchResult(
    val name: String = "",
    val brand: String = "",
    val kcal_100g: Double = 0.0,
    val protein_100g: Double = 0.0,
    val fat_100g: Double = 0.0,
    val carbs_100g: Double = 0.0,
)
