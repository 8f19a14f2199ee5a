/*
 * Posts an image as a multipart form to a group chat's attachment endpoint on the IO dispatcher
 * and returns the created GroupMessage; the request and the error handling follow
 * apiSendChatAttachment, and only the path and the result type differ.
 */
package online.solnevel.client.net

import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.jsonObject
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/** Uploads a photo into a group chat. */
internal suspend fun apiSendGroupAttachment(
    fileName: String,
    bytes: ByteArray,
    groupId: Int,
    caption: String,
): GroupMessage = withContext(Dispatchers.IO) {
    // The bytes go whole as one file part labelled image/jpeg.
    val body = MultipartBody.Builder()
        .setType(MultipartBody.FORM)
        .addFormDataPart(
            "file",
            fileName,
            bytes.toRequestBody("image/jpeg".toMediaType(), 0, bytes.size),
        )
        .build()
    // URL-encoding keeps a &, = or # in the caption from splitting the query.
    val q = URLEncoder.encode(caption, "UTF-8")
    val request = Request.Builder()
        .url("https://app.example/api/cabinet/chat-groups/$groupId/attachment?caption=$q")
        .header("X-Cabinet", "client")
        .post(body)
        .build()
    Api.http.newCall(request).execute().use { response ->
        val text = response.body?.string().orEmpty()
        if (!response.isSuccessful) {
            // A reply that is not 2xx yields the JSON text of the detail field, or a fixed text if
            // the body is not a JSON object or has no detail.
            val msg = try {
                Api.json.parseToJsonElement(text).jsonObject["detail"]
                    ?.toString() ?: "Не удалось отправить фото"
            } catch (_: Exception) {
                "Не удалось отправить фото"
            }
            throw ApiException(response.code, msg)
        }
        // The success body is decoded straight into GroupMessage, and a body that does not match
        // it throws.
        Api.json.decodeFromString<GroupMessage>(text)
    }
}
