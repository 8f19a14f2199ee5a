// Stand-in cabinet server: the day's steps and goal, and the progress of step plan assignments.
package online.solnevel.client.stub

import java.time.DayOfWeek
import java.time.LocalDate
import kotlinx.serialization.json.JsonObject
import online.solnevel.client.stub.CabinetStub.Companion.error
import online.solnevel.client.stub.CabinetStub.Companion.int
import online.solnevel.client.stub.CabinetStub.Companion.obj
import online.solnevel.client.stub.CabinetStub.Companion.ok
import online.solnevel.client.stub.CabinetStub.Companion.str

object StepRoutes {
    fun install(s: CabinetStub) {
        fun day(c: CabinetStub.Call, date: String) = s.mine("steps", c).firstOrNull { it.str("date") == date }
        s.route("GET", "/api/cabinet/steps") { c ->
            val d = day(c, c.query("date").orEmpty())
            ok(obj("steps" to (d?.int("steps") ?: 0), "goal" to (d?.int("goal")?.takeIf { it > 0 } ?: 10_000)))
        }
        s.route("PUT", "/api/cabinet/steps") { c ->
            val date = c.body.str("date")
            if (runCatching { LocalDate.parse(date) }.isFailure || c.body.int("steps") < 0) return@route error(400, "Некорректные данные")
            s.rows("steps").removeAll { it.int("client_id") == c.uid && it.str("date") == date }
            s.rows("steps") += obj("client_id" to c.uid, "date" to date, "steps" to c.body.int("steps"), "goal" to c.body.int("goal"))
            ok()
        }
        s.route("GET", "/api/cabinet/step-plan-progress") { c ->
            val plans = s.mine("assignments", c).filter { it.str("assignment_type") == "step_plan" && it.str("completed_at").isEmpty() }
            fun goal(p: JsonObject) = (p["data"] as JsonObject).str("daily_goal").toIntOrNull() ?: 0
            val target = plans.maxOfOrNull(::goal)
            val today = LocalDate.now()
            val days = (c.query("days")?.toIntOrNull() ?: 30).coerceIn(1, 90)
            val daily = (0 until days).map { today.minusDays(it.toLong()) }.map { d ->
                obj("date" to d.toString(), "target" to target, "actual" to (day(c, d.toString())?.int("steps") ?: 0))
            }
            // Quota plans count the days of this week whose steps reached the plan's daily goal.
            val monday = today.with(DayOfWeek.MONDAY)
            val quota = plans.filter { (it["data"] as JsonObject).str("mode") == "quota" }.map { p ->
                val need = (p["data"] as JsonObject).str("quota_days").toIntOrNull() ?: 0
                val hit = (0..6).map { monday.plusDays(it.toLong()).toString() }.count { (day(c, it)?.int("steps") ?: 0) >= goal(p) }
                obj("assignment_id" to p.int("id"), "label" to p.str("title"), "period_start" to monday.toString(),
                    "period_end" to monday.plusDays(6).toString(), "days_hit" to hit, "quota_days" to need, "is_complete" to (hit >= need))
            }
            ok(obj("daily" to daily, "quota" to quota))
        }
    }
}
