// Stand-in cabinet server: what the dashboard reads (control tasks, appointments,
// assignments, specialists, weight measurements, the month report link).
package online.solnevel.client.stub

import online.solnevel.client.stub.CabinetStub.Companion.error
import online.solnevel.client.stub.CabinetStub.Companion.int
import online.solnevel.client.stub.CabinetStub.Companion.list
import online.solnevel.client.stub.CabinetStub.Companion.obj
import online.solnevel.client.stub.CabinetStub.Companion.ok
import online.solnevel.client.stub.CabinetStub.Companion.str
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.doubleOrNull

object DashboardRoutes {
    fun install(s: CabinetStub) {
        s.route("GET", "/api/cabinet/control-tasks") { c -> ok(list(s.mine("control_tasks", c))) }
        s.route("GET", "/api/cabinet/appointments") { c ->
            ok(list(s.mine("appointments", c).sortedBy { it.str("scheduled_date") + it.str("scheduled_time") }))
        }
        s.route("GET", "/api/cabinet/assignments") { c -> ok(list(s.mine("assignments", c))) }
        s.route("GET", "/api/cabinet/my-specialists") { c ->
            val ids = s.mine("care_team", c).map { it.int("specialist_id") }
            ok(list(s.rows("users").filter { it.int("id") in ids }.map {
                obj("id" to it.int("id"), "full_name" to it.str("full_name"), "email" to it.str("email"),
                    "specialist_type" to it.str("specialist_type"))
            }))
        }
        s.route("GET", "/api/cabinet/measurements") { c -> ok(list(s.mine("measurements", c).sortedBy { it.str("date") })) }
        s.route("POST", "/api/cabinet/measurements") { c ->
            val weight = (c.body["weight"] as? JsonPrimitive)?.doubleOrNull
            if (weight == null || weight <= 0 || weight > 500) return@route error(400, "Некорректный вес")
            val date = c.body.str("date")
            // One measurement a day: a second one that day replaces the first.
            s.rows("measurements").removeAll { it.int("client_id") == c.uid && it.str("date") == date }
            val row = obj("id" to s.newId(), "client_id" to c.uid, "date" to date, "weight" to weight)
            s.rows("measurements") += row
            ok(row)
        }
        s.route("GET", "/api/cabinet/progress-report/link") { c ->
            val month = c.query("month").orEmpty()
            if (!Regex("\\d{4}-\\d{2}").matches(month)) return@route error(400, "Некорректный месяц")
            ok(obj("url" to "/reports/${c.uid}/$month"))
        }
    }
}
