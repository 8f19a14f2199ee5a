// Stand-in cabinet server: assignments marked done and back, and the planned gym dates.
package online.solnevel.client.stub

import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonPrimitive
import online.solnevel.client.stub.CabinetStub.Companion.error
import online.solnevel.client.stub.CabinetStub.Companion.int
import online.solnevel.client.stub.CabinetStub.Companion.obj
import online.solnevel.client.stub.CabinetStub.Companion.ok
import online.solnevel.client.stub.CabinetStub.Companion.with

object PlanRoutes {
    fun install(s: CabinetStub) {
        fun setCompleted(c: CabinetStub.Call, at: String?) = s.mine("assignments", c)
            .firstOrNull { it.int("id") == c.groups[0].toInt() }
            ?.let { row -> ok(s.update("assignments", row.int("id")) { it.with("completed_at" to at) }!!) }
            ?: error(404, "Назначение не найдено")
        s.route("PATCH", "/api/cabinet/assignments/(\\d+)/complete") { c -> setCompleted(c, SessionRoutes.now()) }
        s.route("PATCH", "/api/cabinet/assignments/(\\d+)/uncomplete") { c -> setCompleted(c, null) }

        s.route("GET", "/api/cabinet/gym-dates") { c -> ok(obj("dates" to (s.mine("gym_dates", c).firstOrNull()?.get("dates") ?: emptyList<String>()))) }
        s.route("PUT", "/api/cabinet/gym-dates") { c ->
            val dates = c.body["dates"]?.jsonArray?.map { it.jsonPrimitive.content }?.distinct()?.sorted().orEmpty()
            if (dates.any { !Regex("\\d{4}-\\d{2}-\\d{2}").matches(it) }) return@route error(400, "Некорректная дата")
            s.rows("gym_dates").removeAll { it.int("client_id") == c.uid }
            s.rows("gym_dates") += obj("client_id" to c.uid, "dates" to dates)
            ok(obj("dates" to dates))
        }
    }
}
