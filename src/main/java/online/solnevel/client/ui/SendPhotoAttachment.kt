/*
 * Uploads a picked photo to the otherId chat through Api and passes the returned message to
 * onSent; onSending(false) runs whether the upload succeeds or fails.
 */
package online.solnevel.client.ui

import online.solnevel.client.net.Api
import online.solnevel.client.net.ChatMessage

suspend fun sendPhotoAttachment(
    onSending: (Boolean) -> Unit,
    otherId: Int,
    photo: PickedPhoto,
    onSent: (ChatMessage) -> Unit,
    onError: (String) -> Unit,
) {
    try {
        val msg = Api.sendChatAttachment(otherId, photo.bytes, photo.fileName)
        onSent(msg)
    } catch (e: Exception) {
        // Exceptions that carry no message get a fixed fallback text.
        onError(e.message ?: "Не удалось отправить фото")
    } finally {
        onSending(false)
    }
}
