package online.solnevel.client.net

import kotlinx.serialization.Serializable

/**
 * Per-100g nutrition for a product looked up by barcode.
 *
 * `found` tells whether a product was returned for the barcode.
 * Numeric fields default to `0.0`.
 */
@Serializable
data class BarcodeProduct(
    val found: Boolean = false,
    val name: String = "",
    val brand: String = "",
    val kcal_100g: Double = 0.0,
    val protein_100g: Double = 0.0,
    val fat_100g: Double = 0.0,
    val carbs_100g: Double = 0.0,
)
