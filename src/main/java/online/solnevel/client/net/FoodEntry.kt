package online.solnevel.client.net

import kotlinx.serialization.Serializable

/** One food diary entry; unknown nutrients stay null. */
@Serializable
data class FoodEntry(
    val id: Int,
    val date: String = "",
    val meal_type: String = "",
    val meal_label: String = "",
    val content: String = "",
    val calories: Int? = null,
    val protein: Double? = null,
    val fat: Double? = null,
    val carbs: Double? = null,
)
