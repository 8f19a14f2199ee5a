// Stand-in cabinet server: the health screen's data (control tasks come from DashboardRoutes):
// conclusions and their file links, prescriptions, lab panels and a marker's dynamics, medical
// records, knowledge-base links and articles, the providers of the client's care team; files.
package online.solnevel.client.stub

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import okhttp3.mockwebserver.MockResponse
import okio.Buffer
import online.solnevel.client.stub.CabinetStub.Companion.error
import online.solnevel.client.stub.CabinetStub.Companion.int
import online.solnevel.client.stub.CabinetStub.Companion.list
import online.solnevel.client.stub.CabinetStub.Companion.obj
import online.solnevel.client.stub.CabinetStub.Companion.ok
import online.solnevel.client.stub.CabinetStub.Companion.str
import online.solnevel.client.stub.CabinetStub.Companion.without

object MedicalRoutes {
    fun install(s: CabinetStub) {
        // A client sees only their own medical data, whatever id the path names.
        fun own(c: CabinetStub.Call) = c.groups[0].toInt() == c.uid
        fun panels(c: CabinetStub.Call) = s.mine("lab_panels", c).sortedByDescending { it.str("date") }

        s.route("GET", "/api/cabinet/my-conclusions") { c -> ok(list(s.mine("conclusions", c))) }
        s.route("GET", "/api/cabinet/file-link") { c ->
            val path = c.query("path").orEmpty()
            if (s.mine("conclusions", c).none { it.str("file_path") == path }) return@route error(404, "Файл не найден")
            ok(obj("url" to path))
        }
        s.route("GET", "/api/cabinet/prescriptions/(\\d+)") { c ->
            if (!own(c)) error(403, "Нет доступа") else ok(list(s.mine("prescriptions", c)))
        }
        s.route("GET", "/api/cabinet/lab/panels/(\\d+)") { c -> if (!own(c)) error(403, "Нет доступа") else ok(list(panels(c))) }
        s.route("GET", "/api/cabinet/lab/dynamics/(\\d+)/(\\d+)") { c ->
            if (!own(c)) return@route error(403, "Нет доступа")
            val marker = c.groups[1].toInt()
            ok(list(panels(c).reversed().flatMap { p ->
                (p["results"] as JsonArray).map { it as JsonObject }.filter { it.int("marker_id") == marker }
                    .map { obj("value" to it["value"], "unit" to it.str("unit"), "date" to p.str("date")) }
            }))
        }
        s.route("GET", "/api/cabinet/my-medical-records") { c -> ok(obj("records" to s.mine("med_records", c), "note" to "")) }
        s.route("GET", "/api/cabinet/kb/mine") { c -> ok(list(s.mine("kb", c).map { it.without("body", "author_name", "author_role") })) }
        s.route("GET", "/api/cabinet/kb/(\\d+)") { c ->
            s.mine("kb", c).firstOrNull { it.int("id") == c.groups[0].toInt() }?.let { ok(it) } ?: error(404, "Материал не найден")
        }
        s.route("GET", "/api/cabinet/service-providers") { c ->
            val team = s.rows("care_team").filter { it.int("client_id") == c.uid }.map { it.int("specialist_id") }
            ok(list(s.rows("providers").filter { it.int("id") in team }))
        }
        s.route("GET", "/files/.*", open = true) { c ->
            val bytes = s.files[c.req.requestUrl!!.encodedPath] ?: return@route error(404, "Файл не найден")
            MockResponse().setResponseCode(200).setHeader("Content-Type", "application/octet-stream").setBody(Buffer().write(bytes))
        }
    }
}
