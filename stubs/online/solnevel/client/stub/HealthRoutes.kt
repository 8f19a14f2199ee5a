// Stand-in cabinet server: the intake questionnaire (draft, submit; medical sections need the
// client's "medical" consent).
package online.solnevel.client.stub

import kotlinx.serialization.json.JsonObject
import online.solnevel.client.stub.CabinetStub.Companion.bool
import online.solnevel.client.stub.CabinetStub.Companion.error
import online.solnevel.client.stub.CabinetStub.Companion.int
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
    }
}
