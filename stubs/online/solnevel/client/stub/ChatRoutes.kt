// Stand-in cabinet server: group chats (list, members, messages after an id, text and photo
// messages).
package online.solnevel.client.stub

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonPrimitive
import online.solnevel.client.stub.CabinetStub.Companion.error
import online.solnevel.client.stub.CabinetStub.Companion.int
import online.solnevel.client.stub.CabinetStub.Companion.list
import online.solnevel.client.stub.CabinetStub.Companion.obj
import online.solnevel.client.stub.CabinetStub.Companion.ok
import online.solnevel.client.stub.CabinetStub.Companion.str

object ChatRoutes {
    fun install(s: CabinetStub) {
        fun members(g: JsonObject) = g["members"]!!.jsonArray.map { it.jsonPrimitive.content.toInt() }
        fun group(c: CabinetStub.Call) = s.rows("chat_groups").firstOrNull { it.int("id") == c.groups[0].toInt() && c.uid in members(it) }
        fun user(id: Int) = s.rows("users").first { it.int("id") == id }
        fun post(c: CabinetStub.Call, g: JsonObject, content: String, file: String?): JsonObject {
            val m = obj("id" to s.newId(), "group_id" to g.int("id"), "sender_id" to c.uid, "sender_name" to user(c.uid).str("full_name"),
                "content" to content, "file_path" to file, "created_at" to SessionRoutes.now())
            s.rows("group_messages") += m
            return m
        }
        s.route("GET", "/api/cabinet/chat-groups") { c ->
            ok(list(s.rows("chat_groups").filter { c.uid in members(it) }.map { obj("id" to it.int("id"), "title" to it.str("title"), "members_count" to members(it).size) }))
        }
        s.route("GET", "/api/cabinet/chat-groups/(\\d+)") { c ->
            val g = group(c) ?: return@route error(404, "Группа не найдена")
            ok(obj("id" to g.int("id"), "title" to g.str("title"), "members" to members(g).map { id ->
                obj("id" to id, "full_name" to user(id).str("full_name"), "role" to if (user(id).str("role") == "client") "" else "специалист")
            }))
        }
        s.route("GET", "/api/cabinet/chat-groups/(\\d+)/messages") { c ->
            val g = group(c) ?: return@route error(404, "Группа не найдена")
            val since = c.query("since")?.toIntOrNull() ?: 0
            ok(obj("my_id" to c.uid, "messages" to s.rows("group_messages").filter { it.int("group_id") == g.int("id") && it.int("id") > since }))
        }
        s.route("POST", "/api/cabinet/chat-groups/(\\d+)/messages") { c ->
            val g = group(c) ?: return@route error(404, "Группа не найдена")
            if (c.body.str("content").isBlank()) return@route error(400, "Пустое сообщение")
            ok(post(c, g, c.body.str("content"), null))
        }
        s.route("POST", "/api/cabinet/chat-groups/(\\d+)/attachments") { c ->
            val g = group(c) ?: return@route error(404, "Группа не найдена")
            if (!c.raw.contains("name=\"file\"")) return@route error(400, "Нет файла")
            ok(post(c, g, "", "/files/chat/${s.newId()}.jpg"))
        }
    }
}
