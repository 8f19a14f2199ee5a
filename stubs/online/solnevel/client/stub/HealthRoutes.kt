// Stand-in cabinet server: the intake questionnaire (draft, submit; medical sections need the
// client's "medical" consent) and the menstrual cycle (status, phases, log of period starts).
package online.solnevel.client.stub

import java.time.LocalDate
import java.time.temporal.ChronoUnit
import kotlinx.serialization.json.JsonObject
import online.solnevel.client.stub.CabinetStub.Companion.bool
import online.solnevel.client.stub.CabinetStub.Companion.error
import online.solnevel.client.stub.CabinetStub.Companion.int
import online.solnevel.client.stub.CabinetStub.Companion.list
import online.solnevel.client.stub.CabinetStub.Companion.obj
import online.solnevel.client.stub.CabinetStub.Companion.ok
import online.solnevel.client.stub.CabinetStub.Companion.str
import online.solnevel.client.stub.CabinetStub.Companion.with

object HealthRoutes {
    fun install(s: CabinetStub) {
        fun intake(c: CabinetStub.Call): JsonObject {
            val row = s.mine("intakes", c).firstOrNull()
            val schema = s.rows("intake_schema")
            val answers = row?.get("answers") as? JsonObject ?: obj()
            val total = schema.sumOf { (it["fields"] as kotlinx.serialization.json.JsonArray).size }
            val filled = answers.values.sumOf { (it as JsonObject).size }
            return obj("schema" to schema, "answers" to answers, "submitted_at" to row?.get("submitted_at"),
                "updated_at" to row?.get("updated_at"), "filled" to filled, "total" to total)
        }
        s.route("GET", "/api/cabinet/intake") { c -> ok(intake(c)) }
        s.route("PUT", "/api/cabinet/intake") { c ->
            val answers = c.body["answers"] as? JsonObject ?: obj()
            val medical = s.rows("intake_schema").filter { it.bool("medical") }.map { it.str("code") }
            if (answers.keys.any { it in medical } && WorkoutPhotoRoutes.consents(s, c)["medical"] != true)
                return@route error(403, "Нужно согласие на обработку медицинских данных")
            val old = s.mine("intakes", c).firstOrNull()
            s.rows("intakes").removeAll { it.int("client_id") == c.uid }
            s.rows("intakes") += obj("client_id" to c.uid, "answers" to answers, "updated_at" to SessionRoutes.now(),
                "submitted_at" to if (c.body.bool("submitted")) SessionRoutes.now() else old?.get("submitted_at"))
            ok(intake(c))
        }

        val phases = listOf("menstrual" to "Менструация", "follicular" to "Фолликулярная", "ovulation" to "Овуляция", "luteal" to "Лютеиновая")
        fun cycle(c: CabinetStub.Call): JsonObject {
            val starts = s.mine("cycle_starts", c).map { LocalDate.parse(it.str("start_date")) }.sortedDescending()
            val gaps = starts.zipWithNext { a, b -> ChronoUnit.DAYS.between(b, a).toInt() }
            val length = if (gaps.isEmpty()) 28 else gaps.average().toInt()
            val last = starts.firstOrNull()
            val day = last?.let { ChronoUnit.DAYS.between(it, LocalDate.now()).toInt() + 1 }
            val phase = when { day == null -> ""; day <= 5 -> "menstrual"; day <= 13 -> "follicular"; day <= 16 -> "ovulation"; else -> "luteal" }
            val status = obj("has_data" to (last != null), "day" to day, "cycle_length" to length, "phase" to phase,
                "phase_name" to (phases.toMap()[phase] ?: ""), "last_start" to (last?.toString() ?: ""),
                "next_expected" to (last?.plusDays(length.toLong())?.toString() ?: ""), "history" to starts.map { it.toString() })
            return obj("status" to status, "log" to starts.map { obj("start_date" to it.toString()) },
                "phases" to phases.map { (code, name) -> obj("code" to code, "name" to name) })
        }
        s.route("GET", "/api/cabinet/cycle") { c -> ok(cycle(c)) }
        s.route("POST", "/api/cabinet/cycle") { c ->
            val date = runCatching { LocalDate.parse(c.body.str("date")) }.getOrNull()
            if (date == null || date > LocalDate.now()) return@route error(400, "Некорректная дата")
            if (s.mine("cycle_starts", c).none { it.str("start_date") == date.toString() })
                s.rows("cycle_starts") += obj("client_id" to c.uid, "start_date" to date.toString())
            ok()
        }
        s.route("DELETE", "/api/cabinet/cycle/([0-9-]+)") { c ->
            if (!s.rows("cycle_starts").removeIf { it.int("client_id") == c.uid && it.str("start_date") == c.groups[0] })
                return@route error(404, "Запись не найдена")
            ok()
        }
    }
}
