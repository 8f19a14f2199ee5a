// Stand-in cabinet server: 1:1 chats (history, text and photo messages, a WebSocket per open
// thread that receives each new message of that thread) and group chats (list, members, messages
// after an id, text and photo messages).
package online.solnevel.client.stub

import kotlinx.serialization.json.JsonObject
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.MockResponse
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonPrimitive
import online.solnevel.client.stub.CabinetStub.Companion.error
import online.solnevel.client.stub.CabinetStub.Companion.int
import online.solnevel.client.stub.CabinetStub.Companion.list
import online.solnevel.client.stub.CabinetStub.Companion.obj
import online.solnevel.client.stub.CabinetStub.Companion.ok
import online.solnevel.client.stub.CabinetStub.Companion.str
import online.solnevel.client.stub.CabinetStub.Companion.with

object ChatRoutes {
    /** A new 1:1 message: stored, then sent to every open socket of its thread (both sides). A
     *  receiver who has the thread open reads it as it arrives. */
    fun sendChat(s: CabinetStub, from: Int, to: Int, content: String, file: String? = null): JsonObject {
        val open = synchronized(s.sockets) { s.sockets.filter { (k, _) -> k == from to to || k == to to from } }
        val m = obj("id" to s.newId(), "sender_id" to from, "receiver_id" to to, "content" to content, "file_path" to file,
            "is_read" to open.any { it.first == to to from }, "created_at" to SessionRoutes.now())
        s.rows("messages") += m
        open.forEach { (_, ws) -> ws.send(m.toString()) }
        return m
    }

    fun install(s: CabinetStub) {
        /** Keeps an attachment's bytes in the stand-in's files and returns the path they are served at. */
        fun keep(c: CabinetStub.Call): String? = c.part("file")?.let { bytes ->
            "/files/chat/${s.newId()}.jpg".also { s.files[it] = bytes }
        }
        s.route("GET", "/api/cabinet/chat/(\\d+)") { c ->
            val other = c.groups[0].toInt()
            // Fetching the history marks the other side's messages to this user read.
            s.rows("messages").replaceAll { if (it.int("sender_id") == other && it.int("receiver_id") == c.uid) it.with("is_read" to true) else it }
            ok(obj("my_id" to c.uid, "messages" to s.rows("messages").filter {
                (it.int("sender_id") == c.uid && it.int("receiver_id") == other) || (it.int("sender_id") == other && it.int("receiver_id") == c.uid)
            }))
        }
        s.route("POST", "/api/cabinet/chat/(\\d+)") { c ->
            if (c.body.str("content").isBlank()) return@route error(400, "Пустое сообщение")
            ok(sendChat(s, c.uid, c.groups[0].toInt(), c.body.str("content")))
        }
        s.route("POST", "/api/cabinet/chat/(\\d+)/attachments") { c ->
            ok(sendChat(s, c.uid, c.groups[0].toInt(), "", keep(c) ?: return@route error(400, "Нет файла")))
        }
        s.route("GET", "/api/cabinet/chat/(\\d+)/ws") { c ->
            val key = c.uid to c.groups[0].toInt()
            MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
                override fun onOpen(webSocket: WebSocket, response: Response) { synchronized(s.sockets) { s.sockets += key to webSocket } }
                override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                    synchronized(s.sockets) { s.sockets.removeAll { it.second == webSocket } }
                    webSocket.close(1000, null)
                }
            })
        }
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
            ok(post(c, g, "", keep(c) ?: return@route error(400, "Нет файла")))
        }
    }
}
