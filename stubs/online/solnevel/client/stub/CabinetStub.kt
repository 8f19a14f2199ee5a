// Stand-in for the cabinet REST server, which can't be had here: a small working replacement on
// okhttp's MockWebServer, bound to 127.0.0.1. Its data lives in memory, loaded from seed.json beside
// this file; it checks the session cookie that login sets and does the real work of each endpoint
// that the app calls, with the JSON shapes the app's DTOs read. Payments are a billing service and
// are not rebuilt: every payment stays "pending" until a test's own call to markPaid.
package online.solnevel.client.stub

import java.net.InetAddress
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest

class CabinetStub {
    private val server = MockWebServer()

    /** Every table of the seed, as mutable lists of rows (copy-on-write: tests read them while
     *  the server's threads change them). */
    val tables: MutableMap<String, MutableList<JsonObject>> = mutableMapOf()
    private val sessions = mutableMapOf<String, Int>()

    /** Uploaded and seeded files by their path on the server. */
    val files = java.util.concurrent.ConcurrentHashMap<String, ByteArray>()
    /** Open chat sockets by (user, other side). */
    val sockets = mutableListOf<Pair<Pair<Int, Int>, okhttp3.WebSocket>>()
    private var nextId = 1000

    /** A request as a route sees it: the signed-in user, the path's groups, the query and the JSON body. */
    class Call(val req: RecordedRequest, val user: JsonObject?, val groups: List<String>, val body: JsonObject, val bytes: ByteArray) {
        val raw = String(bytes, Charsets.ISO_8859_1)
        val uid: Int get() = user!!.int("id")
        fun query(name: String): String? = req.requestUrl?.queryParameter(name)

        /** The bytes of a multipart form's part by its field name. */
        fun part(name: String): ByteArray? {
            val boundary = "--" + req.getHeader("Content-Type")!!.substringAfter("boundary=")
            val start = raw.indexOf("name=\"$name\"").takeIf { it >= 0 }?.let { raw.indexOf("\r\n\r\n", it) + 4 } ?: return null
            return bytes.copyOfRange(start, raw.indexOf("\r\n" + boundary, start))
        }
    }

    private class Route(val method: String, val pattern: Regex, val open: Boolean, val handler: (Call) -> MockResponse)

    private val routes = mutableListOf<Route>()

    /** Adds an endpoint; one that is not open answers 401 without a valid session. */
    fun route(method: String, path: String, open: Boolean = false, handler: (Call) -> MockResponse) {
        routes += Route(method, Regex(path), open, handler)
    }

    init {
        val seed = Json.parseToJsonElement(
            CabinetStub::class.java.getResourceAsStream("/seed.json")!!.reader(Charsets.UTF_8).readText()
                // "TODAY" in the seed is the date the stand-in starts on.
                .replace("\"TODAY\"", "\"${java.time.LocalDate.now()}\"")
        ).jsonObject
        seed.forEach { (name, rows) -> tables[name] = CopyOnWriteArrayList(rows.jsonArray.map { it.jsonObject }) }
        SessionRoutes.install(this)
        DashboardRoutes.install(this)
        PlanRoutes.install(this)
        FoodRoutes.install(this)
        StepRoutes.install(this)
        BookingRoutes.install(this)
        WorkoutPhotoRoutes.install(this)
        HealthRoutes.install(this)
        LegalRoutes.install(this)
        ChatRoutes.install(this)
        MedicalRoutes.install(this)
        SubscriptionRoutes.install(this)
    }

    fun start(): String {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = handle(request)
        }
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        return server.url("/").toString().trimEnd('/')
    }

    fun shutdown() = server.shutdown()

    @Synchronized
    private fun handle(req: RecordedRequest): MockResponse {
        val path = req.requestUrl!!.encodedPath
        val user = sessionOf(req)?.let { id -> rows("users").firstOrNull { it.int("id") == id } }
        for (r in routes) {
            if (r.method != req.method) continue
            val m = r.pattern.matchEntire(path) ?: continue
            if (!r.open && user == null) return error(401, "Требуется вход")
            val bytes = req.body.readByteArray()
            val text = String(bytes)
            val body = if (text.startsWith("{")) Json.parseToJsonElement(text).jsonObject else JsonObject(emptyMap())
            return r.handler(Call(req, user, m.groupValues.drop(1), body, bytes))
        }
        return error(404, "Не найдено")
    }

    private fun sessionOf(req: RecordedRequest): Int? = req.getHeader("Cookie")
        ?.split(";")?.map { it.trim() }?.firstOrNull { it.startsWith("session=") }
        ?.removePrefix("session=")?.let { sessions[it] }

    fun rows(table: String): MutableList<JsonObject> = tables.getOrPut(table) { CopyOnWriteArrayList() }

    fun newId(): Int = nextId++

    /** The rows of a table that belong to the signed-in client (by "client_id"). */
    fun mine(table: String, c: Call): List<JsonObject> = rows(table).filter { it.int("client_id") == c.uid }

    /** Opens a session for the user and returns the Set-Cookie value. */
    fun openSession(userId: Int): String {
        val token = UUID.randomUUID().toString()
        sessions[token] = userId
        return "session=$token; Path=/; HttpOnly"
    }

    fun closeSession(req: RecordedRequest) {
        req.getHeader("Cookie")?.split(";")?.map { it.trim() }?.filter { it.startsWith("session=") }
            ?.forEach { sessions.remove(it.removePrefix("session=")) }
    }

    /** Replaces the row whose id matches, keeping the rest of the table in order. */
    fun update(table: String, id: Int, change: (JsonObject) -> JsonObject): JsonObject? {
        val list = rows(table)
        val i = list.indexOfFirst { it.int("id") == id }
        if (i < 0) return null
        list[i] = change(list[i])
        return list[i]
    }

    companion object {
        fun ok(body: JsonElement = buildJsonObject { put("ok", JsonPrimitive(true)) }): MockResponse =
            MockResponse().setResponseCode(200).setHeader("Content-Type", "application/json").setBody(body.toString())

        fun error(code: Int, detail: String): MockResponse =
            MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json")
                .setBody(buildJsonObject { put("detail", JsonPrimitive(detail)) }.toString())

        fun JsonObject.str(key: String): String = (this[key] as? JsonPrimitive)?.takeIf { it !is JsonNull }?.content ?: ""
        fun JsonObject.int(key: String): Int = (this[key] as? JsonPrimitive)?.intOrNull ?: 0
        fun JsonObject.num(key: String): Double = (this[key] as? JsonPrimitive)?.doubleOrNull ?: 0.0
        fun JsonObject.bool(key: String): Boolean = (this[key] as? JsonPrimitive)?.booleanOrNull ?: false
        fun JsonObject.with(vararg pairs: Pair<String, Any?>): JsonObject = JsonObject(this + pairs.map { (k, v) -> k to v.toJson() })
        fun JsonObject.without(vararg keys: String): JsonObject = JsonObject(this - keys.toSet())

        fun Any?.toJson(): JsonElement = when (this) {
            null -> JsonNull
            is JsonElement -> this
            is Number -> JsonPrimitive(this)
            is Boolean -> JsonPrimitive(this)
            is String -> JsonPrimitive(this)
            is List<*> -> JsonArray(map { it.toJson() })
            is Map<*, *> -> JsonObject(entries.associate { (k, v) -> k.toString() to v.toJson() })
            else -> JsonPrimitive(toString())
        }

        fun list(rows: List<JsonObject>): JsonArray = JsonArray(rows)
        fun obj(vararg pairs: Pair<String, Any?>): JsonObject = JsonObject(pairs.associate { (k, v) -> k to v.toJson() })
    }
}
