package online.solnevel.client.chat

import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import online.solnevel.client.net.Api
import online.solnevel.client.net.ChatMessage

/**
 * Живые обновления диалога: WebSocket к серверу кабинета на общем клиенте Api.http (с cookie
 * сессии). Каждое пришедшее сообщение диалога отдаётся в onMessage (на потоке OkHttp).
 */
class ChatSocket(otherId: Int, private val onMessage: (ChatMessage) -> Unit) {
    private val ws: WebSocket = Api.http.newWebSocket(
        Request.Builder().url("${Api.BASE}/api/cabinet/chat/$otherId/ws").build(),
        object : WebSocketListener() {
            override fun onMessage(webSocket: WebSocket, text: String) {
                runCatching { Api.json.decodeFromString(ChatMessage.serializer(), text) }.onSuccess(onMessage)
            }
            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {}
        },
    )

    fun close() { ws.close(1000, null) }
}
