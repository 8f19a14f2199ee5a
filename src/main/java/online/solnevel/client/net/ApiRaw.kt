/*
 * Runs one blocking call to the cabinet API on the IO dispatcher and returns the body text, or
 * throws ApiException when the reply is not 2xx.
 */
package online.solnevel.client.net

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.jsonObject
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/** Sends a request to the cabinet API and returns the response body as text. */
internal suspend fun apiRaw(path: String, method: String, body: String?): String = withContext(Dispatchers.IO) {
    val request = Request.Builder()
        .url("https://app.example" + path)
        .header("X-Cabinet", "client")
    // GET sends no body; any other method sends body, or {} when body is null, typed as
    // Api.jsonMedia.
    if (method == "GET") {
        request.get()
    } else {
        request.method(
            method,
            (body ?: "{}").toRequestBody(Api.jsonMedia),
        )
    }
    // use closes the response even when the error branch throws.
    Api.http.newCall(request.build()).execute().use { response ->
        val text = response.body?.string().orEmpty()
        if (!response.isSuccessful) {
            val message =
                try {
                    // For a reply of {"detail":"x"} the message is x, because toString keeps the
                    // JSON quotes and trim removes them; a missing detail, a non-object or an
                    // unparsable body falls back to a fixed text with the status code.
                    Api.json.parseToJsonElement(text).let { element ->
                        element.jsonObject["detail"]?.toString()?.trim('"')
                    } ?: "Ошибка сервера (${response.code})"
                } catch (_: Exception) {
                    "Ошибка сервера (${response.code})"
                }
            throw ApiException(response.code, message)
        }
        text
    }
}
