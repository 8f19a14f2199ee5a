// Stand-in cabinet server: appointment status and attendance, bookable specialists, the tariff's
// coverage, free slots (a booked slot is no longer offered) and appointment requests.
package online.solnevel.client.stub

import java.time.LocalDate
import online.solnevel.client.stub.CabinetStub.Companion.bool
import online.solnevel.client.stub.CabinetStub.Companion.error
import online.solnevel.client.stub.CabinetStub.Companion.int
import online.solnevel.client.stub.CabinetStub.Companion.list
import online.solnevel.client.stub.CabinetStub.Companion.obj
import online.solnevel.client.stub.CabinetStub.Companion.ok
import online.solnevel.client.stub.CabinetStub.Companion.str
import online.solnevel.client.stub.CabinetStub.Companion.with

object BookingRoutes {
    private val HOURS = listOf("10:00", "11:00", "12:00", "15:00", "16:00")

    fun install(s: CabinetStub) {
        fun specialists() = s.rows("users").filter { it.str("role") == "specialist" }
        fun freeSlots(specialist: Int, date: String): List<String> {
            val d = runCatching { LocalDate.parse(date) }.getOrNull() ?: return emptyList()
            if (d <= LocalDate.now()) return emptyList()
            val taken = s.rows("appointments").filter {
                it.int("specialist_id") == specialist && it.str("scheduled_date") == date && it.str("status") != "cancelled"
            }.map { it.str("scheduled_time") }
            return HOURS - taken.toSet()
        }
        fun own(c: CabinetStub.Call) = s.mine("appointments", c).firstOrNull { it.int("id") == c.groups[0].toInt() }

        s.route("PATCH", "/api/cabinet/appointments/(\\d+)") { c ->
            val a = own(c) ?: return@route error(404, "Запись не найдена")
            ok(s.update("appointments", a.int("id")) { it.with("status" to c.body.str("status")) }!!)
        }
        s.route("POST", "/api/cabinet/appointments/(\\d+)/attendance") { c ->
            val a = own(c) ?: return@route error(404, "Запись не найдена")
            when (c.body.str("action")) {
                "confirm" -> s.update("appointments", a.int("id")) { it.with("client_confirmed_at" to SessionRoutes.now()) }
                "reschedule" -> s.update("appointments", a.int("id")) {
                    it.with("reschedule_requested_at" to SessionRoutes.now(), "reschedule_note" to c.body.str("note"))
                }
                else -> return@route error(400, "Неизвестное действие")
            }
            ok()
        }
        s.route("GET", "/api/cabinet/bookable-specialists") { c ->
            val team = s.mine("care_team", c).map { it.int("specialist_id") }
            ok(list(specialists().filter { it.int("id") in team }.map {
                obj("id" to it.int("id"), "full_name" to it.str("full_name"), "specialist_type" to it.str("specialist_type"),
                    "has_schedule" to true, "role_label" to if (it.str("specialist_type") == "doctor") "Врач" else "Тренер",
                    "video" to true, "ids_granted" to (it.int("id") in s.mine("ids_granted", c).map { g -> g.int("doctor_id") }))
            }))
        }
        s.route("GET", "/api/cabinet/tariff-access") { c ->
            val sub = s.mine("subscriptions", c).lastOrNull()
            ok(obj("trainer" to (sub?.bool("trainer") ?: false), "doctor" to (sub?.bool("doctor") ?: false), "tariff_name" to sub?.str("tariff_name")))
        }
        s.route("GET", "/api/cabinet/available-slots") { c ->
            ok(obj("slots" to freeSlots(c.query("specialist_id")?.toIntOrNull() ?: 0, c.query("date").orEmpty())))
        }
        s.route("POST", "/api/cabinet/appointment-requests") { c ->
            if (!c.user!!.bool("self_booking")) return@route error(403, "SELF_BOOKING_DISABLED")
            val sp = specialists().firstOrNull { it.int("id") == c.body.int("specialist_id") } ?: return@route error(404, "Специалист не найден")
            val doctor = sp.str("specialist_type") == "doctor"
            if (doctor && sp.int("id") !in s.mine("ids_granted", c).map { it.int("doctor_id") } && !c.body.bool("consult_consent"))
                return@route error(400, "CONSULT_CONSENT_REQUIRED")
            val date = c.body.str("preferred_date"); val time = c.body.str("preferred_time")
            if (time !in freeSlots(sp.int("id"), date)) return@route error(409, "Это время уже занято — выберите другое")
            s.rows("appointments") += obj("id" to s.newId(), "client_id" to c.uid, "specialist_id" to sp.int("id"),
                "service_type" to c.body.str("service_type"), "scheduled_date" to date, "scheduled_time" to time, "status" to "pending",
                "comment" to c.body.str("comment"), "specialist_name" to sp.str("full_name"), "format" to c.body.str("format"))
            ok()
        }
    }
}
