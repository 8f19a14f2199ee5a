/*
 * Posts an avatar image as a multipart form on the IO dispatcher and returns the User read from
 * the user field of the JSON reply.
 */
package online.solnevel.client.net

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/** Uploads a new avatar and returns the updated user. */
internal suspend fun apiUploadAvatar(fileName: String, bytes: ByteArray): User = withContext(Dispatchers.IO) {
    val body = MultipartBody.Builder()
        .setType(MultipartBody.FORM)
        .addFormDataPart(
            "file",
            fileName,
            bytes.toRequestBody("image/jpeg".toMediaType(), 0, bytes.size),
        )
        .build()
    val request = Request.Builder()
        .url("https://app.example/api/cabinet/avatar")
        .header("X-Cabinet", "client")
        .post(body)
        .build()
    Api.http.newCall(request).execute().use { response ->
        val text = response.body?.string().orEmpty()
        if (!response.isSuccessful) {
            // The error body is not searched for a detail, so every failure carries one fixed
            // message along with the HTTP code.
            throw ApiException(response.code, "Не удалось загрузить фото")
        }
        // The cast throws ClassCastException if the reply is not a JSON object, and !! throws
        // NullPointerException when it has no user key.
        val root = Api.json.parseToJsonElement(text) as JsonObject
        Api.json.decodeFromJsonElement(User.serializer(), root["user"]!!)
    }
}
