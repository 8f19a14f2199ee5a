/*
 * Closes the wrapped chat socket when Compose disposes the effect holding this result.
 */
package online.solnevel.client.ui

import androidx.compose.runtime.DisposableEffectResult

import online.solnevel.client.chat.ChatSocket

class ChatSocketDisposable(
    private val socket: ChatSocket,
) : DisposableEffectResult {
    override fun dispose() {
        socket.close()
    }
}
