package online.solnevel.client.ui

import androidx.compose.runtime.MutableState

import online.solnevel.client.net.Api

/** Загрузить продукт по штрих-коду и заполнить форму. */
internal suspend fun lookupBarcode(
    code: String,
    grams: MutableState<String>,
    calories: MutableState<String>,
    protein: MutableState<String>,
    fat: MutableState<String>,
    carbs: MutableState<String>,
    content: MutableState<String>,
    error: MutableState<String>
) {
    // A failed request says so and leaves the form as it is; only a miss is "not found".
    val product = try {
        Api.foodBarcode(code)
    } catch (_: Throwable) {
        error.value = "Не удалось проверить код $code. Попробуйте ещё раз."
        return
    }
    if (product.found) {
        applyProduct(
            grams,
            calories,
            protein,
            fat,
            carbs,
            content,
            product.name,
            product.kcal_100g,
            product.protein_100g,
            product.fat_100g,
            product.carbs_100g
        )
    } else {
        // A product answered with found set to false.
        error.value = "Продукт с кодом $code не найден в базе."
    }
}
