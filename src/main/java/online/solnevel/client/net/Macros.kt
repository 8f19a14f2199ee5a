/*
 * Carries a serializable nutrition result: a success flag and message, energy figures, activity
 * and goal codes with their labels, macronutrient grams and body measurements.
 */
package online.solnevel.client.net

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so a missing key decodes to false, an empty string or null, and
 * the snake_case property names serve as the serialized keys.
 */
@Serializable
data class Macros(
    val ok: Boolean = false,
    val message: String = "",

    // --- Базовые показатели ---
    val bmr: Double? = null,                 // базовый обмен
    val tdee: Int? = null,                   // суточные затраты
    val target_kcal: Int? = null,            // целевая калорийность

    // --- Активность и цель ---
    val activity: String = "",
    val activity_label: String = "",
    val goal: String = "",
    val goal_label: String = "",

    // --- Макронутриенты ---
    val protein_g: Int? = null,
    val fat_g: Int? = null,
    val carbs_g: Int? = null,

    // --- Метаданные ---
    val weight: Double? = null,
    val height: Double? = null,
    val age: Int? = null,
)
