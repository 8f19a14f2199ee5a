// Stand-in cabinet server: the food diary, the food database (name search and barcode), the
// shopping list and the daily norm.
package online.solnevel.client.stub

import java.time.LocalDate
import java.time.Period
import kotlin.math.roundToInt
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.doubleOrNull
import online.solnevel.client.stub.CabinetStub.Companion.error
import online.solnevel.client.stub.CabinetStub.Companion.int
import online.solnevel.client.stub.CabinetStub.Companion.list
import online.solnevel.client.stub.CabinetStub.Companion.obj
import online.solnevel.client.stub.CabinetStub.Companion.ok
import online.solnevel.client.stub.CabinetStub.Companion.str
import online.solnevel.client.stub.CabinetStub.Companion.with
import online.solnevel.client.stub.CabinetStub.Companion.without

object FoodRoutes {
    private val MEALS = mapOf("breakfast" to "Завтрак", "lunch" to "Обед", "dinner" to "Ужин", "snack" to "Перекус")
    private val ACTIVITY = listOf(Triple("sedentary", "Сидячий образ жизни", 1.2), Triple("moderate", "Умеренная активность", 1.55), Triple("high", "Высокая активность", 1.725))
    private val GOAL = listOf(Triple("lose", "Снижение веса", -0.15), Triple("keep", "Поддержание", 0.0), Triple("gain", "Набор массы", 0.1))

    fun install(s: CabinetStub) {
        s.route("GET", "/api/cabinet/food-diary") { c ->
            ok(list(s.mine("food_entries", c).filter { it.str("date") == c.query("date") }))
        }
        s.route("POST", "/api/cabinet/food-diary") { c ->
            val type = c.body.str("meal_type")
            if (c.body.str("content").isBlank() || type !in MEALS) return@route error(400, "Укажите приём пищи и что ели")
            fun num(k: String) = (c.body[k] as? JsonPrimitive)?.doubleOrNull
            val row = obj("id" to s.newId(), "client_id" to c.uid, "date" to c.body.str("date"), "meal_type" to type,
                "meal_label" to MEALS[type], "content" to c.body.str("content"), "calories" to num("calories")?.roundToInt(),
                "protein" to num("protein"), "fat" to num("fat"), "carbs" to num("carbs"))
            s.rows("food_entries") += row
            ok(row)
        }
        s.route("DELETE", "/api/cabinet/food-diary/(\\d+)") { c ->
            if (!s.rows("food_entries").removeIf { it.int("client_id") == c.uid && it.int("id") == c.groups[0].toInt() })
                return@route error(404, "Запись не найдена")
            ok()
        }
        s.route("GET", "/api/cabinet/food-search") { c ->
            val q = c.query("q").orEmpty().trim().lowercase()
            ok(list(if (q.isEmpty()) emptyList() else s.rows("foods").filter { q in it.str("name").lowercase() }.take(20).map { it.without("barcode") }))
        }
        s.route("GET", "/api/cabinet/food-barcode") { c ->
            val food = s.rows("foods").firstOrNull { it.str("barcode") == c.query("code") }
            ok(food?.without("barcode")?.with("found" to true) ?: obj("found" to false))
        }
        s.route("GET", "/api/cabinet/shopping-list") { c -> ok(list(s.mine("shopping", c).map { it.without("client_id") })) }
        s.route("GET", "/api/cabinet/macros-options") { _ ->
            ok(obj("activity" to ACTIVITY.map { obj("code" to it.first, "label" to it.second, "factor" to it.third) },
                "goal" to GOAL.map { obj("code" to it.first, "label" to it.second, "adjust" to it.third) }))
        }
        s.route("GET", "/api/cabinet/macros") { c ->
            val u = c.user!!
            val weight = s.mine("measurements", c).maxByOrNull { it.str("date") }?.let { (it["weight"] as JsonPrimitive).doubleOrNull }
            val height = (u["height"] as? JsonPrimitive)?.doubleOrNull
            val birth = u.str("birth_date")
            if (weight == null || height == null || birth.isEmpty())
                return@route ok(obj("ok" to false, "message" to "Для расчёта нужны рост, вес и дата рождения — их вносит специалист в карточке."))
            val act = ACTIVITY.firstOrNull { it.first == c.query("activity") } ?: ACTIVITY[1]
            val goal = GOAL.firstOrNull { it.first == c.query("goal") } ?: GOAL[1]
            val age = Period.between(LocalDate.parse(birth), LocalDate.now()).years
            // Mifflin–St Jeor.
            val bmr = 10 * weight + 6.25 * height - 5 * age + if (u.str("gender") == "male") 5 else -161
            val tdee = (bmr * act.third).roundToInt()
            val kcal = (tdee * (1 + goal.third)).roundToInt()
            val protein = (weight * 1.6).roundToInt()
            val fat = (weight * 0.9).roundToInt()
            ok(obj("ok" to true, "bmr" to bmr.roundToInt().toDouble(), "tdee" to tdee, "target_kcal" to kcal,
                "activity" to act.first, "activity_label" to act.second, "goal" to goal.first, "goal_label" to goal.second,
                "protein_g" to protein, "fat_g" to fat, "carbs_g" to ((kcal - protein * 4 - fat * 9) / 4).coerceAtLeast(0),
                "weight" to weight, "height" to height, "age" to age))
        }
    }
}
