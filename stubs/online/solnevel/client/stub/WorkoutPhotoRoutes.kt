// Stand-in cabinet server: the workout journal, an exercise's progress, the exercise library,
// consents and progress photos (multipart upload, hide, delete).
package online.solnevel.client.stub

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import online.solnevel.client.stub.CabinetStub.Companion.error
import online.solnevel.client.stub.CabinetStub.Companion.int
import online.solnevel.client.stub.CabinetStub.Companion.list
import online.solnevel.client.stub.CabinetStub.Companion.obj
import online.solnevel.client.stub.CabinetStub.Companion.ok
import online.solnevel.client.stub.CabinetStub.Companion.str
import online.solnevel.client.stub.CabinetStub.Companion.with
import online.solnevel.client.stub.CabinetStub.Companion.without

/**
 * Registers handlers on a CabinetStub for the workout journal, exercise progress, exercise
 * library, consents and progress photos, each reading or changing the stub's named row lists.
 * Before any route is added, every seeded photo row gets placeholder bytes in s.files under its
 * file_path. An upload is refused with 403 unless the caller's consents map progress_photo to
 * true, and the new row's path embeds the id from s.newId(). Deleting answers 404 unless a row
 * with that id and the caller's uid is removed.
 */
object WorkoutPhotoRoutes {
    /** The picture of a seeded photo: a plain placeholder (a PNG), one solid colour by its id. */
    fun placeholder(id: Int): ByteArray {
        val img = java.awt.image.BufferedImage(60, 80, java.awt.image.BufferedImage.TYPE_INT_RGB)
        img.createGraphics().apply { color = java.awt.Color(if (id % 2 == 0) 0x7FA7C9 else 0xC98F7F); fillRect(0, 0, 60, 80); dispose() }
        return java.io.ByteArrayOutputStream().also { javax.imageio.ImageIO.write(img, "png", it) }.toByteArray()
    }

    fun install(s: CabinetStub) {
        s.rows("photos").forEach { s.files[it.str("file_path")] = placeholder(it.int("id")) }
        s.route("GET", "/api/cabinet/workout-log") { c ->
            val sets = s.mine("workout_sets", c)
            val days = sets.groupBy { it.str("log_date") }.toSortedMap(reverseOrder()).map { (date, rows) ->
                obj("date" to date, "items" to rows.map { it.without("client_id", "log_date") })
            }.take(c.query("limit")?.toIntOrNull() ?: 60)
            ok(obj("days" to days, "exercises" to sets.map { it.str("exercise_name") }.distinct().sorted()))
        }
        s.route("POST", "/api/cabinet/workout-log") { c ->
            val date = c.body.str("log_date")
            if (date.isEmpty()) return@route error(400, "Укажите дату")
            // The day is replaced as a whole; an empty list deletes it.
            s.rows("workout_sets").removeAll { it.int("client_id") == c.uid && it.str("log_date") == date }
            c.body["items"]?.jsonArray?.forEach { s.rows("workout_sets") += JsonObject(it.jsonObject + mapOf("client_id" to JsonPrimitive(c.uid), "log_date" to JsonPrimitive(date))) }
            ok()
        }
        s.route("GET", "/api/cabinet/workout-progress") { c ->
            val name = c.query("exercise").orEmpty()
            ok(list(s.mine("workout_sets", c).filter { it.str("exercise_name") == name }.sortedBy { it.str("log_date") }.map {
                val w = (it["weight"] as? JsonPrimitive)?.doubleOrNull
                obj("log_date" to it.str("log_date"), "weight" to w, "volume" to w?.let { x -> x * it.int("reps") * it.int("sets") })
            }))
        }
        s.route("GET", "/api/cabinet/exercise-library") { _ ->
            val items = s.rows("exercise_library")
            ok(obj("items" to items, "categories" to items.map { it.str("category") }.distinct()))
        }
        s.route("GET", "/api/cabinet/consents") { c -> ok(obj("status" to consents(s, c))) }
        s.route("POST", "/api/cabinet/consents") { c ->
            c.body["consent_types"]?.jsonArray?.forEach { t ->
                s.rows("consents") += obj("client_id" to c.uid, "type" to t.jsonPrimitive.content, "granted" to true)
            }
            ok(obj("status" to consents(s, c)))
        }
        s.route("GET", "/api/cabinet/photos") { c -> ok(list(s.mine("photos", c).filter { it.int("is_hidden") == 0 }.map { it.without("client_id") })) }
        s.route("POST", "/api/cabinet/photos") { c ->
            if (consents(s, c)["progress_photo"] != true) return@route error(403, "Нужно согласие на фото прогресса")
            val file = c.part("file") ?: return@route error(400, "Нет файла")
            val id = s.newId()
            val row = obj("id" to id, "client_id" to c.uid, "date" to c.query("date"), "angle" to c.query("angle"),
                "note" to c.query("note"), "file_path" to "/files/photos/$id.jpg", "is_hidden" to 0)
            s.files[row.str("file_path")] = file
            s.rows("photos") += row
            ok(row.without("client_id"))
        }
        s.route("POST", "/api/cabinet/photos/(\\d+)/hide") { c ->
            s.mine("photos", c).firstOrNull { it.int("id") == c.groups[0].toInt() } ?: return@route error(404, "Фото не найдено")
            s.update("photos", c.groups[0].toInt()) { it.with("is_hidden" to if (c.query("hidden") == "true") 1 else 0) }
            ok()
        }
        s.route("DELETE", "/api/cabinet/photos/(\\d+)") { c ->
            if (!s.rows("photos").removeIf { it.int("client_id") == c.uid && it.int("id") == c.groups[0].toInt() }) return@route error(404, "Фото не найдено")
            ok()
        }
    }

    fun consents(s: CabinetStub, c: CabinetStub.Call): Map<String, Boolean> =
        s.mine("consents", c).associate { it.str("type") to (it["granted"] as JsonPrimitive).content.toBoolean() }
}
