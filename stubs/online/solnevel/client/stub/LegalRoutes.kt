// Stand-in cabinet server: the legal summary, accepting the terms, medical consent actions and the
// simple electronic signature (a code made per request and checked on confirm).
package online.solnevel.client.stub

import kotlin.random.Random
import online.solnevel.client.stub.CabinetStub.Companion.error
import online.solnevel.client.stub.CabinetStub.Companion.int
import online.solnevel.client.stub.CabinetStub.Companion.obj
import online.solnevel.client.stub.CabinetStub.Companion.ok
import online.solnevel.client.stub.CabinetStub.Companion.str
import online.solnevel.client.stub.CabinetStub.Companion.with

object LegalRoutes {
    fun install(s: CabinetStub) {
        s.route("GET", "/api/cabinet/legal/summary") { c ->
            val consents = s.mine("medical_consents", c).map { mc ->
                val doctor = s.rows("users").first { it.int("id") == mc.int("doctor_id") }
                obj("doctor_id" to mc.int("doctor_id"), "doctor_name" to doctor.str("full_name"), "role_label" to "Врач",
                    "state" to mc.str("state"), "at" to mc.str("at"))
            }
            ok(obj("terms_accepted_at" to c.user!!.str("terms_accepted_at"), "medical_consents" to consents,
                "signed_documents" to s.mine("signed_documents", c).map { it.with() }))
        }
        s.route("POST", "/api/cabinet/terms/accept") { c ->
            s.update("users", c.uid) { it.with("terms_accepted_at" to SessionRoutes.now()) }
            ok()
        }
        s.route("POST", "/api/cabinet/medical-consents") { c ->
            val doctor = c.body.int("doctor_id")
            val row = s.mine("medical_consents", c).firstOrNull { it.int("doctor_id") == doctor } ?: return@route error(404, "Согласие не найдено")
            val state = when (c.body.str("action")) {
                "withdraw" -> "withdrawn"
                "refusal" -> if (c.body.str("details").isBlank()) return@route error(400, "Опишите отказ") else "refused"
                else -> return@route error(400, "Неизвестное действие")
            }
            // Replaced in place: a reader never sees the table without the row.
            val rows = s.rows("medical_consents")
            rows[rows.indexOf(row)] = row.with("state" to state, "at" to SessionRoutes.now(), "details" to c.body.str("details"))
            ok()
        }
        s.route("POST", "/api/cabinet/esign/request") { c ->
            val id = s.newId()
            s.rows("esign_requests") += obj("id" to id, "client_id" to c.uid, "doc_code" to c.body.str("doc_code"),
                "code" to "%06d".format(Random.nextInt(1_000_000)))
            ok(obj("request_id" to id, "channel" to "sms", "destination" to c.user!!.str("phone"), "title" to "Соглашение о простой электронной подписи"))
        }
        s.route("POST", "/api/cabinet/esign/confirm") { c ->
            val req = s.mine("esign_requests", c).firstOrNull { it.int("id") == c.body.int("request_id") } ?: return@route error(404, "Запрос не найден")
            if (req.str("code") != c.body.str("code")) return@route error(400, "Неверный код подтверждения")
            s.rows("esign_requests").remove(req)
            s.rows("signed_documents") += obj("id" to s.newId(), "client_id" to c.uid, "doc_code" to req.str("doc_code"),
                "title" to "Соглашение о ПЭП", "method" to "pep", "signed_at" to SessionRoutes.now())
            ok()
        }
    }
}
