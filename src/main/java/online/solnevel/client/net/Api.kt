/*
 * Wraps the cabinet REST API in suspend functions that return decoded DTOs or nothing. init must
 * run once before any other call: it opens two SharedPreferences stores, builds the persistent
 * cookie jar that carries the session, and builds the shared OkHttpClient. Most JSON calls go
 * through raw, which switches to the IO dispatcher, builds a request against BASE and hands it to
 * execute; uploads go through upload, which the public callers wrap in the IO dispatcher
 * themselves. execute blocks, returns the reply text and throws ApiException on a non-2xx status.
 * Callers then decode that text with the shared lenient json instance, while the pending payment
 * id lives in its own preferences file.
 */
package online.solnevel.client.net

import android.content.Context
import android.content.SharedPreferences
import java.io.IOException
import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * HTTP client for the cabinet REST API. The session is kept in a persistent cookie jar.
 */
object Api {
    /** The cabinet server; the system property "cabinet.base" points it elsewhere (the local stand-in). */
    @Volatile var BASE: String = System.getProperty("cabinet.base") ?: "https://cabinet.example"

    /**
     * Set only by init. Any read before init throws UninitializedPropertyAccessException, and
     * clearSession relies on this same instance.
     */
    lateinit var cookieJar: PersistentCookieJar
        private set
    /**
     * The single client behind every request. It shares the cookie jar, so every call after login
     * carries whatever cookies earlier replies stored.
     */
    lateinit var http: OkHttpClient
        private set
    /**
     * ignoreUnknownKeys lets the server add fields without breaking DTOs. coerceInputValues turns
     * a null for a non-null property that has a default into that default. explicitNulls = false
     * lets a missing nullable property decode as null.
     */
    val json = Json { ignoreUnknownKeys = true; coerceInputValues = true; explicitNulls = false }
    private lateinit var prefs: SharedPreferences
    private lateinit var paymentPrefs: SharedPreferences

    /** Id of the payment that is awaiting confirmation. */
    fun setPendingPayment(paymentId: String) {
        // apply() writes to disk asynchronously, but getPendingPayment reads the in-memory value,
        // so it sees the new id at once. Like the other two helpers, this needs init to have run
        // first.
        paymentPrefs.edit().putString("pending_id", paymentId).apply()
    }
    fun getPendingPayment(): String? = paymentPrefs.getString("pending_id", null)
    fun clearPendingPayment() { paymentPrefs.edit().remove("pending_id").apply() }

    /**
     * Creates the preferences, cookie jar and client; every other member that touches them depends
     * on this having run.
     */
    fun init(context: Context) {
        // A second call returns at once, so calling init from several entry points keeps the first
        // client and cookie jar.
        if (::http.isInitialized) return
        prefs = context.getSharedPreferences("ht_net", Context.MODE_PRIVATE)
        paymentPrefs = context.getSharedPreferences("ht_payment", Context.MODE_PRIVATE)
        cookieJar = PersistentCookieJar(prefs)
        // Connect waits up to 15 s and each read up to 30 s. The ping interval only applies to
        // HTTP/2 and web-socket connections.
        http = OkHttpClient.Builder()
            .cookieJar(cookieJar)
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .pingInterval(25, TimeUnit.SECONDS)
            .build()
    }

    /**
     * The content type that raw puts on every JSON body, including the empty ones.
     */
    internal val jsonMedia = "application/json; charset=utf-8".toMediaType()

    /** Raw text request, for callers that don't need a typed DTO. */
    suspend fun rawPublic(method: String, path: String, body: String? = null): String =
        raw(method, path, body)

    /**
     * Every typed JSON call funnels through here, so each one inherits the IO dispatcher and the
     * error handling of execute.
     */
    private suspend fun raw(method: String, path: String, body: String?): String =
        withContext(Dispatchers.IO) {
            // OkHttp requires a body for every method except GET
            val requestBody = if (method == "GET") null else (body ?: "").toRequestBody(jsonMedia)
            // BASE is read on each call, so changing it redirects later requests. path must start
            // with "/" because it is appended with no separator.
            execute(Request.Builder().url(BASE + path).method(method, requestBody).build())
        }

    /**
     * This call blocks. The body is read before the status check so that the error carries the
     * server's reply: its "detail", else "HTTP 401: {...}". use closes the response on both paths.
     */
    private fun execute(request: Request): String = http.newCall(request).execute().use { response ->
        val text = response.body?.string().orEmpty()
        // Example: a 404 with {"detail":"Not found"} throws ApiException(404, "Not found"). A 500
        // whose body is plain text "oops" throws ApiException(500, "HTTP 500: oops").
        if (!response.isSuccessful) throw ApiException(response.code, serverMessage(text) ?: "HTTP ${response.code}: $text")
        text
    }

    /** The "detail" text of an error reply, when the server sends one. */
    private fun serverMessage(text: String): String? = runCatching {
        (json.parseToJsonElement(text) as? JsonObject)?.get("detail")
            ?.let { (it as JsonPrimitive).content }
    }.getOrNull()

    /** Drops the session cookie, so the next /me is not authenticated. */
    fun clearSession() { cookieJar.clear() }

    /** Multipart upload of one file, with an optional caption field. */
    private fun upload(path: String, field: String, fileName: String, bytes: ByteArray, caption: String?): String {
        // This call blocks and is not on the IO dispatcher itself, so each caller wraps it in
        // withContext(Dispatchers.IO). The file part is always typed application/octet-stream.
        val form = MultipartBody.Builder()
            .setType(MultipartBody.FORM)
            .addFormDataPart(field, fileName, bytes.toRequestBody("application/octet-stream".toMediaType()))
        // Only null skips the part. The attachment helpers default caption to "", so they send an
        // empty caption field, while uploadAvatar passes null and sends none.
        if (caption != null) form.addFormDataPart("caption", caption)
        // Goes through execute, so upload failures raise the same ApiException as JSON calls.
        return execute(Request.Builder().url(BASE + path).post(form.build()).build())
    }

    /** Full address of a file that the server gives by its path. */
    fun fileUrl(path: String): String = BASE + path

    /**
     * Asks for the client role. It fails with ApiException when the session cookie is missing or
     * rejected.
     */
    suspend fun me(): MeResponse = json.decodeFromString(MeResponse.serializer(), raw("GET", "/api/cabinet/me?role=client", null))

    /**
     * Any Set-Cookie in the reply is handed to the cookie jar, so later requests carry it without
     * further code here.
     */
    suspend fun login(email: String, password: String): LoginResponse =
        json.decodeFromString(
            LoginResponse.serializer(),
            raw("POST", "/api/cabinet/login", buildJsonObject { put("email", email); put("password", password) }.toString()),
        )

    /**
     * The reply is discarded, and the local cookie jar is left alone; clearSession is the separate
     * step that drops it.
     */
    suspend fun logout() { raw("POST", "/api/cabinet/logout?role=client", null) }

    /** Requests a password reset for the given email. */
    suspend fun forgotPassword(email: String) {
        // Returns nothing on success. A rejected request surfaces only as the ApiException thrown
        // by execute.
        raw("POST", "/api/cabinet/forgot-password",
            buildJsonObject { put("email", email) }.toString())
    }

    /** Client self-registration; personal-data consent is always sent as given. */
    suspend fun register(
        fullName: String, email: String, phone: String, password: String,
        gender: String, healthConsent: Boolean, referralCode: String?,
    ): LoginResponse = json.decodeFromString(
        LoginResponse.serializer(),
        raw("POST", "/api/cabinet/register", buildJsonObject {
            put("full_name", fullName); put("email", email); put("phone", phone)
            put("password", password); put("gender", gender)
            // pd_consent is fixed to true, while health_consent passes through whatever the caller
            // gives.
            put("pd_consent", true); put("health_consent", healthConsent)
            // A null referralCode is written as an explicit JSON null, not omitted, because the
            // object is built by hand rather than by the json encoder.
            put("referral_code", referralCode)
        }.toString()),
    )

    /**
     * With the default, a reply lacking "needed", or carrying null there, counts as false.
     */
    @Serializable
    private data class OnboardingStatus(val needed: Boolean = false)

    /** Whether the onboarding wizard should be shown for this client. */
    suspend fun onboardingNeeded(): Boolean =
        json.decodeFromString(OnboardingStatus.serializer(),
            raw("GET", "/api/cabinet/onboarding-status", null)).needed

    /**
     * A null targetWeight is sent as JSON null.
     */
    suspend fun submitOnboarding(primaryGoal: String, targetWeight: Double?, gymWeekdays: List<Int>) {
        raw("POST", "/api/cabinet/onboarding", buildJsonObject {
            put("primary_goal", primaryGoal)
            put("target_weight", targetWeight)
            put("gym_weekdays", buildJsonArray {
                // Each weekday goes out as a JSON number in the given order, so listOf(1, 3, 5)
                // becomes [1,3,5].
                gymWeekdays.forEach { add(JsonPrimitive(it)) }
            })
        }.toString())
    }

    suspend fun clients(): List<ClientRow> = json.decodeFromString(
        ListSerializer(ClientRow.serializer()),
        raw("GET", "/api/cabinet/my-specialists", null),
    )

    suspend fun appointments(): List<Appointment> = json.decodeFromString(
        ListSerializer(Appointment.serializer()),
        raw("GET", "/api/cabinet/appointments", null),
    )

    /** Changes the status of an appointment. */
    suspend fun setAppointmentStatus(id: Int, status: String): Appointment = json.decodeFromString(
        Appointment.serializer(),
        raw("PATCH", "/api/cabinet/appointments/$id", buildJsonObject { put("status", status) }.toString()),
    )

    suspend fun chat(otherId: Int): ChatHistory = json.decodeFromString(
        ChatHistory.serializer(), raw("GET", "/api/cabinet/chat/$otherId", null)
    )

    suspend fun chatGroups(): List<ChatGroup> = json.decodeFromString(
        ListSerializer(ChatGroup.serializer()),
        raw("GET", "/api/cabinet/chat-groups", null),
    )

    /**
     * since goes into the query string; the default of 0 passes since=0.
     */
    suspend fun groupMessages(groupId: Int, since: Int = 0): GroupHistory = json.decodeFromString(
        GroupHistory.serializer(), raw("GET", "/api/cabinet/chat-groups/$groupId/messages?since=$since", null)
    )

    suspend fun sendGroupMessage(groupId: Int, text: String): GroupMessage = json.decodeFromString(
        GroupMessage.serializer(),
        raw("POST", "/api/cabinet/chat-groups/$groupId/messages",
            buildJsonObject { put("content", text) }.toString())
    )

    /** Group detail → member list; empty when the detail has no members. */
    suspend fun groupMembers(groupId: Int): List<GroupMember> {
        // The cast throws ClassCastException, not ApiException, if the reply is not a JSON object.
        val obj = json.parseToJsonElement(raw("GET", "/api/cabinet/chat-groups/$groupId", null))
            as JsonObject
        // A detail with no "members" key yields an empty list.
        val el = obj["members"] ?: return emptyList()
        return json.decodeFromJsonElement(
            ListSerializer(GroupMember.serializer()), el
        )
    }

    /** Sends a photo/file into a group chat. */
    suspend fun sendGroupAttachment(
        groupId: Int, bytes: ByteArray, fileName: String, caption: String = "",
    ): GroupMessage = withContext(Dispatchers.IO) {
        // Runs on IO because upload blocks. The reply is the created group message.
        json.decodeFromString(
            GroupMessage.serializer(),
            upload("/api/cabinet/chat-groups/$groupId/attachments", "file", fileName, bytes, caption),
        )
    }

    /** Client profile photo upload (multipart field `avatar`). Returns the updated user. */
    suspend fun uploadAvatar(bytes: ByteArray, fileName: String): User =
        withContext(Dispatchers.IO) {
            // Passes a null caption, so the form carries only the avatar part.
            json.decodeFromString(User.serializer(), upload("/api/cabinet/avatar", "avatar", fileName, bytes, null))
        }

    /** Sends a photo/file into a 1:1 chat. */
    suspend fun sendChatAttachment(
        otherId: Int, bytes: ByteArray, fileName: String, caption: String = "",
    ): ChatMessage = withContext(Dispatchers.IO) {
        // Same flow as the group upload, but decoded as a one-to-one ChatMessage.
        json.decodeFromString(
            ChatMessage.serializer(),
            upload("/api/cabinet/chat/$otherId/attachments", "file", fileName, bytes, caption),
        )
    }

    suspend fun sendMessage(otherId: Int, content: String): ChatMessage = json.decodeFromString(
        ChatMessage.serializer(),
        raw(
            "POST", "/api/cabinet/chat/$otherId",
            buildJsonObject { put("content", content) }.toString(),
        ),
    )

    /**
     * Reads only the count field of CountResponse.
     */
    suspend fun unreadCount(): Int = json.decodeFromString(CountResponse.serializer(), raw("GET", "/api/cabinet/unread", null)).count

    /** Number of pending requests. */
    suspend fun pendingRequestsCount(): Int = json.decodeFromString(CountResponse.serializer(), raw("GET", "/api/cabinet/pending-requests-count", null)).count

    /** Notifications of the current user. */
    suspend fun notifications(): List<NotificationRow> = json.decodeFromString(
        ListSerializer(NotificationRow.serializer()),
        raw("GET", "/api/cabinet/notifications", null),
    )

    /**
     * The reply body is ignored.
     */
    suspend fun markAllNotificationsRead() { raw("POST", "/api/cabinet/notifications/read-all", null) }

    /* --- My plan --- */

    @Serializable data class GymDates(val dates: List<String> = emptyList())

    /** Planned gym days. */
    suspend fun gymDates(): List<String> =
        json.decodeFromString(GymDates.serializer(), raw("GET", "/api/cabinet/gym-dates", null)).dates

    /**
     * Sends the whole list with PUT and returns the list from the server's reply, which may differ
     * from the list that was sent.
     */
    suspend fun setGymDates(dates: List<String>): List<String> = json.decodeFromString(
        GymDates.serializer(),
        raw("PUT", "/api/cabinet/gym-dates", buildJsonObject {
            // Each date string becomes a JSON string, kept in the caller's order.
            put("dates", buildJsonArray { dates.forEach { add(JsonPrimitive(it)) } })
        }.toString()),
    ).dates

    suspend fun assignments(): List<AssignmentRow> = json.decodeFromString(
        ListSerializer(AssignmentRow.serializer()),
        raw("GET", "/api/cabinet/assignments", null),
    )

    /** Weight measurements of the client. */
    suspend fun measurements(): List<Measurement> = json.decodeFromString(
        ListSerializer(Measurement.serializer()),
        raw("GET", "/api/cabinet/measurements", null),
    )

    /**
     * Returns the stored measurement as the server echoes it back.
     */
    suspend fun addMeasurement(date: String, weight: Double): Measurement = json.decodeFromString(
        Measurement.serializer(),
        raw("POST", "/api/cabinet/measurements",
            buildJsonObject { put("date", date); put("weight", weight) }.toString()),
    )

    suspend fun createAssignment(
        clientId: Int, type: String, title: String, data: JsonObject, repeatDays: Int = 0,
    ): AssignmentRow = json.decodeFromString(
        AssignmentRow.serializer(),
        raw("POST", "/api/cabinet/assignments", buildJsonObject {
            put("client_id", clientId); put("assignment_type", type); put("title", title)
            // data is nested as a JSON object. repeatDays defaults to 0 when the caller omits it.
            put("data", data); put("repeat_days", repeatDays)
        }.toString()),
    )

    /**
     * Nothing is returned; a failed delete throws from execute.
     */
    suspend fun deleteAssignment(id: Int) {
        raw("DELETE", "/api/cabinet/assignments/$id", null)
    }

    suspend fun completeAssignment(id: Int) {
        // Sends an empty note. uncompleteAssignment sends no body, which raw turns into an empty
        // one.
        raw("PATCH", "/api/cabinet/assignments/$id/complete", """{"note": ""}""")
    }
    suspend fun uncompleteAssignment(id: Int) {
        raw("PATCH", "/api/cabinet/assignments/$id/uncomplete", null)
    }

    /* --- Catalogs --- */

    suspend fun exercisesCatalog(): List<Exercise> = json.decodeFromString(
        ListSerializer(Exercise.serializer()),
        raw("GET", "/api/cabinet/catalog/exercises", null),
    )

    suspend fun analysesCatalog(): List<AnalysisItem> = json.decodeFromString(
        ListSerializer(AnalysisItem.serializer()),
        raw("GET", "/api/cabinet/catalog/analyses", null),
    )

    /* --- Tariffs and payments --- */

    suspend fun tariffs(): List<TariffRow> = json.decodeFromString(
        ListSerializer(TariffRow.serializer()),
        raw("GET", "/api/cabinet/tariffs", null),
    )

    // Any failure (request or decoding) means no subscription
    suspend fun mySubscription(): SubscriptionRow? = try {
        // Any failure, whether an ApiException such as a 404, an IO error or a decoding error,
        // returns null, so callers cannot tell "no subscription" from a failed request.
        json.decodeFromString(SubscriptionRow.serializer(),
            raw("GET", "/api/cabinet/my-subscription", null))
    } catch (e: Exception) {
        null
    }

    // Any failure or an id of 0 means no invoice request
    suspend fun invoiceRequest(): InvoiceRequestRow? = try {
        // A reply decoded with id 0 counts as no request, so {"id":0} returns null, just as a
        // failure does.
        json.decodeFromString(InvoiceRequestRow.serializer(),
            raw("GET", "/api/cabinet/invoice-request", null)).takeIf { it.id != 0 }
    } catch (e: Exception) {
        null
    }

    suspend fun requestInvoice(note: String): InvoiceRequestRow = json.decodeFromString(
        InvoiceRequestRow.serializer(),
        raw("POST", "/api/cabinet/invoice-request", buildJsonObject { put("note", note) }.toString()),
    )

    // Upsell offer, or null when the response carries no tariff_id
    suspend fun upsellOffer(): UpsellOffer? {
        val body = raw("GET", "/api/cabinet/upsell", null)
        // The body is parsed twice: first to test for the key, then to decode it. Example:
        // {"tariff_id":3,...} is decoded, while {} or a bare null reply yields null.
        return json.parseToJsonElement(body)
            .let { if (it is JsonObject && "tariff_id" in it) json.decodeFromString(UpsellOffer.serializer().nullable, body) else null }
    }

    // True only when the response has "enabled": true
    suspend fun payEnabled(): Boolean =
        json.parseToJsonElement(raw("GET", "/api/cabinet/pay/enabled", null))
            .let { it as? JsonObject }?.get("enabled")
            ?.toString() == "true"

    /**
     * The POST carries no body, so raw sends an empty one. months travels as a query parameter.
     */
    suspend fun createPayment(tariffId: Int, months: Int): PayResponse = json.decodeFromString(
        PayResponse.serializer(),
        raw("POST", "/api/cabinet/pay/$tariffId?months=$months", null),
    )

    /**
     * toString() of a JSON string keeps its quotes, which trim removes: {"status":"succeeded"}
     * gives "succeeded". A missing key or a non-object reply gives "pending", while a JSON null
     * status gives "null".
     */
    suspend fun checkPayment(paymentId: String): String =
        json.parseToJsonElement(raw("GET", "/api/cabinet/pay/check/$paymentId", null))
            .let { (it as? JsonObject)?.get("status")?.toString()?.trim('"') } ?: "pending"

    /* --- Nutrition / steps / shopping list --- */

    /* --- Food diary --- */

    suspend fun foodDiary(date: String): List<FoodEntry> = json.decodeFromString(
        ListSerializer(FoodEntry.serializer()),
        raw("GET", "/api/cabinet/food-diary?date=$date", null),
    )

    suspend fun addFoodEntry(
        date: String, mealType: String, content: String,
        calories: Int?, protein: Double?, fat: Double?, carbs: Double?,
    ): FoodEntry = json.decodeFromString(
        FoodEntry.serializer(),
        raw("POST", "/api/cabinet/food-diary", buildJsonObject {
            put("date", date); put("meal_type", mealType); put("content", content)
            // Each null nutrient value is sent as an explicit JSON null.
            put("calories", calories); put("protein", protein); put("fat", fat); put("carbs", carbs)
        }.toString()),
    )

    suspend fun deleteFoodEntry(id: Int) {
        raw("DELETE", "/api/cabinet/food-diary/$id", null)
    }

    /* --- Food database (name search + barcode) --- */

    suspend fun foodSearch(query: String): List<FoodSearchResult> {
        // URLEncoder applies form encoding, so "green tea" becomes "green+tea".
        val enc = URLEncoder.encode(query, "UTF-8")
        return json.decodeFromString(
            ListSerializer(FoodSearchResult.serializer()),
            raw("GET", "/api/cabinet/food-search?q=$enc", null),
        )
    }

    /**
     * The barcode goes into the query string exactly as given.
     */
    suspend fun foodBarcode(code: String): BarcodeProduct = json.decodeFromString(
        BarcodeProduct.serializer(),
        raw("GET", "/api/cabinet/food-barcode?code=$code", null),
    )

    /* --- Shopping list --- */

    suspend fun shoppingList(): List<ShoppingItem> = json.decodeFromString(
        ListSerializer(ShoppingItem.serializer()),
        raw("GET", "/api/cabinet/shopping-list", null),
    )

    /* --- Daily step tracking (client-reported) --- */

    suspend fun getSteps(date: String): StepsData = json.decodeFromString(
        StepsData.serializer(),
        raw("GET", "/api/cabinet/steps?date=$date", null),
    )

    /** Saves the step count and goal for the day. */
    suspend fun setSteps(date: String, steps: Int, goal: Int) {
        // The reply is ignored; only a failure, through its exception, reaches the caller.
        raw(
            "PUT", "/api/cabinet/steps",
            buildJsonObject { put("date", date); put("steps", steps); put("goal", goal) }.toString(),
        )
    }

    /**
     * days defaults to 30 and is passed straight into the query string.
     */
    suspend fun stepPlanProgress(days: Int = 30): StepPlanProgressResponse = json.decodeFromString(
        StepPlanProgressResponse.serializer(),
        raw("GET", "/api/cabinet/step-plan-progress?days=$days", null),
    )
}
