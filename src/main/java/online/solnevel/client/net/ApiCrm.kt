/*
 * ApiCrm groups the client cabinet's HTTP calls under /api/cabinet. Most methods send a method,
 * path and optional JSON string through Api.rawPublic, then decode the returned text with the
 * shared Api.json into a model; action methods ignore the reply. Request bodies are built as
 * JsonObject values and sent as strings. Some query values go through enc, while ids, dates and
 * months are put into paths as given. uploadPhoto alone skips rawPublic: it builds its own OkHttp
 * multipart request on Api.http and turns failed replies into ApiException itself.
 */
package online.solnevel.client.net

import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Единый кабинет: чтение данных и действия.
 */
object ApiCrm {
    /**
     * Declared as a getter, so each access reads Api.json again and decoding follows whatever
     * configuration that instance has.
     */
    internal val json: Json get() = Api.json
    /**
     * Uses form URL encoding, so spaces become plus signs: "a b&c" encodes to "a+b%26c", which
     * keeps the ampersand from starting a new query parameter.
     */
    internal fun enc(s: String) = URLEncoder.encode(s, "UTF-8")

    /** Ссылка на файл по его пути. */
    suspend fun fileLink(path: String): String {
        // The reply must be a JSON object carrying a url field.
        val txt = Api.rawPublic("GET", "/api/cabinet/file-link?path=" + enc(path))
        // A reply that is not an object, or has no url, makes one of the casts throw instead of
        // returning; content gives the string without JSON quotes.
        return ((json.parseToJsonElement(txt) as JsonObject)["url"] as JsonPrimitive).content
    }

    private suspend inline fun <reified T> get(path: String): T =
        json.decodeFromString(Api.rawPublic("GET", path))

    /**
     * Wrapping ser in ListSerializer means the reply must be a JSON array; an empty array decodes
     * to an empty list.
     */
    private suspend fun <T> getList(path: String, ser: KSerializer<T>): List<T> =
        json.decodeFromString(ListSerializer(ser), Api.rawPublic("GET", path))

    // --- Данные для вкладок ---
    suspend fun labPanels(uid: Int): List<LabPanel> =
        getList("/api/cabinet/lab/panels/$uid", LabPanel.serializer())

    /**
     * Both the user id and the marker id are path segments, so the series is fetched for one
     * marker at a time.
     */
    suspend fun dynamics(uid: Int, markerId: Int): List<DynPoint> =
        getList("/api/cabinet/lab/dynamics/$uid/$markerId", DynPoint.serializer())

    suspend fun prescriptions(uid: Int): List<Prescription> =
        getList("/api/cabinet/prescriptions/$uid", Prescription.serializer())

    /**
     * Takes no user id; the path alone selects the data.
     */
    suspend fun controlTasks(): List<ControlTask> =
        getList("/api/cabinet/control-tasks", ControlTask.serializer())

    suspend fun conclusions(): List<Conclusion> =
        getList("/api/cabinet/my-conclusions", Conclusion.serializer())

    suspend fun providers(): List<ServiceProvider> =
        getList("/api/cabinet/service-providers", ServiceProvider.serializer())

    suspend fun kbMine(): List<KbLink> = getList("/api/cabinet/kb/mine", KbLink.serializer())

    /**
     * The target type comes from the declared return type, KbArticle.
     */
    suspend fun kbArticle(id: Int): KbArticle = json.decodeFromString(Api.rawPublic("GET", "/api/cabinet/kb/$id"))

    // --- Анкета ---
    suspend fun intake(): IntakeData = json.decodeFromString(Api.rawPublic("GET", "/api/cabinet/intake"))

    /**
     * Sends answers as a nested object next to the submitted flag, e.g.
     * {"answers":{...},"submitted":true}, and returns the IntakeData decoded from the reply.
     */
    suspend fun saveIntake(answers: JsonObject, submitted: Boolean): IntakeData {
        val body = buildJsonObject {
            put("answers", answers); put("submitted", submitted)
        }.toString()
        return json.decodeFromString(Api.rawPublic("PUT", "/api/cabinet/intake", body))
    }

    // --- Согласия ---
    suspend fun grantConsents(types: List<String>): Map<String, Boolean> {
        val body = buildJsonObject {
            // Each type becomes a JSON string; an empty list still sends "consent_types":[].
            put("consent_types", JsonArray(types.map { JsonPrimitive(it) }))
        }.toString()
        // Only the status map of ConsentsResponse is returned; anything else in the reply is
        // dropped.
        return json.decodeFromString<ConsentsResponse>(Api.rawPublic("POST", "/api/cabinet/consents", body)).status
    }

    suspend fun consents(): Map<String, Boolean> =
        json.decodeFromString<ConsentsResponse>(Api.rawPublic("GET", "/api/cabinet/consents")).status

    /** Юр-сводка: что подписано. */
    suspend fun legalSummary(): LegalSummary =
        json.decodeFromString(Api.rawPublic("GET", "/api/cabinet/legal/summary"))

    /** Медсогласие для врача: действие и детали. */
    suspend fun medicalConsent(doctorId: Int, action: String, details: String = "") {
        val body = buildJsonObject {
            // details defaults to an empty string, so all three keys are always present in the
            // body.
            put("doctor_id", doctorId); put("action", action); put("details", details)
        }.toString()
        Api.rawPublic("POST", "/api/cabinet/medical-consents", body)
    }

    /** Согласие на обмен данными по типу. */
    suspend fun shareConsent(type: String, granted: Boolean) {
        // The same endpoint serves both granting and revoking, chosen by the granted flag.
        val body = buildJsonObject { put("consent_type", type); put("granted", granted) }.toString()
        Api.rawPublic("POST", "/api/cabinet/share-consents", body)
    }

    /** Принять условия. */
    suspend fun acceptTerms() {
        // Sends a literal empty JSON object as the body.
        Api.rawPublic("POST", "/api/cabinet/terms/accept", "{}")
    }

    /** Медицинские записи клиента. */
    suspend fun myMedicalRecords(): MedRecords =
        json.decodeFromString(Api.rawPublic("GET", "/api/cabinet/my-medical-records"))

    /** ПЭП: запросить код подтверждения. */
    suspend fun esignStart(docCode: String): EsignStart {
        // esignStart and esignConfirm form a pair: a code is requested here for a document code,
        // and esignConfirm later sends a request id with that code.
        val body = buildJsonObject {
            put("doc_code", docCode)
        }.toString()
        return json.decodeFromString(Api.rawPublic("POST", "/api/cabinet/esign/request", body))
    }

    /** ПЭП: подтвердить код. */
    suspend fun esignConfirm(requestId: Int, code: String) {
        val body = buildJsonObject {
            put("request_id", requestId); put("code", code)
        }.toString()
        Api.rawPublic("POST", "/api/cabinet/esign/confirm", body)
    }

    /** Сырая HTML-страница по пути. */
    suspend fun htmlPage(path: String): String = Api.rawPublic("GET", path)

    // --- Оплата ---
    suspend fun checkoutInfo(tariffId: Int, months: Int) =
        json.decodeFromString<CheckoutInfo>(Api.rawPublic("GET", "/api/cabinet/pay/$tariffId/executor?months=$months"))

    // --- Цикл ---
    suspend fun cycle(): CycleData = json.decodeFromString(Api.rawPublic("GET", "/api/cabinet/cycle"))

    /**
     * The date string is sent unchanged in the body.
     */
    suspend fun addCycleStart(date: String) {
        val body = buildJsonObject { put("date", date) }.toString()
        Api.rawPublic("POST", "/api/cabinet/cycle", body)
    }

    suspend fun deleteCycleStart(date: String) {
        // The date is placed into the path without enc.
        Api.rawPublic("DELETE", "/api/cabinet/cycle/$date")
    }

    // --- Здоровье: макросы, журнал тренировок ---
    suspend fun macros(activity: String, goal: String) =
        json.decodeFromString<Macros>(Api.rawPublic("GET", "/api/cabinet/macros?activity=${enc(activity)}&goal=${enc(goal)}"))

    /**
     * Returns the choices that macros accepts for its activity and goal parameters.
     */
    suspend fun macroOptions(): MacroOptions =
        json.decodeFromString(Api.rawPublic("GET", "/api/cabinet/macros-options"))

    /**
     * The limit is fixed at 60 in the query, so callers cannot ask for a different amount.
     */
    suspend fun workoutLog(): WorkoutLog =
        json.decodeFromString(Api.rawPublic("GET", "/api/cabinet/workout-log?limit=60"))

    suspend fun saveWorkoutDay(date: String, items: List<WorkoutSet>) {
        val body = buildJsonObject {
            put("log_date", date)
            // Each WorkoutSet becomes one object with the same five property names, so the body is
            // {"log_date":..., "items":[{...}, ...]}.
            put("items", JsonArray(items.map { s ->
                buildJsonObject {
                    put("exercise_name", s.exercise_name); put("weight", s.weight)
                    put("reps", s.reps); put("sets", s.sets); put("note", s.note)
                }
            }))
        }.toString()
        Api.rawPublic("POST", "/api/cabinet/workout-log", body)
    }

    /**
     * The exercise name is encoded because it is free text placed in the query.
     */
    suspend fun workoutProgress(exercise: String): List<ProgressPoint> =
        getList("/api/cabinet/workout-progress?exercise=${enc(exercise)}", ProgressPoint.serializer())

    // --- Расширенный функционал ---
    suspend fun exerciseLibrary(): ExerciseLibrary =
        json.decodeFromString(Api.rawPublic("GET", "/api/cabinet/exercise-library"))

    suspend fun measurementGuide(): List<GuideItem> =
        getList("/api/cabinet/measurement-guide", GuideItem.serializer())

    /**
     * The returned specialists provide the ids used by slots and requestAppointment.
     */
    suspend fun bookable(): List<BookableSpecialist> =
        getList("/api/cabinet/bookable-specialists", BookableSpecialist.serializer())

    suspend fun tariffAccess(): TariffAccess =
        json.decodeFromString(Api.rawPublic("GET", "/api/cabinet/tariff-access"))

    /** Свободные слоты специалиста на дату. */
    suspend fun slots(specialistId: Int, date: String): List<String> =
        json.decodeFromString<SlotsResponse>(
            Api.rawPublic("GET", "/api/cabinet/available-slots?specialist_id=$specialistId&date=$date")
        ).slots

    /**
     * service_type is always "consultation" and format defaults to "offline"; every other field
     * comes from the arguments.
     */
    suspend fun requestAppointment(
        specialistId: Int, date: String, time: String, comment: String, consultConsent: Boolean,
        format: String = "offline",
    ) {
        val body = buildJsonObject {
            put("specialist_id", specialistId)
            put("service_type", "consultation")
            put("preferred_date", date)
            put("preferred_time", time)
            put("comment", comment)
            put("consult_consent", consultConsent)
            put("format", format)
        }.toString()
        Api.rawPublic("POST", "/api/cabinet/appointment-requests", body)
    }

    /** Отметка явки по приёму. */
    suspend fun attend(appointmentId: Int, action: String, note: String = "") {
        // note defaults to empty, so the body always has both keys.
        val body = buildJsonObject { put("action", action); put("note", note) }.toString()
        Api.rawPublic("POST", "/api/cabinet/appointments/$appointmentId/attendance", body)
    }

    /** Ссылка на отчёт прогресса за месяц. */
    suspend fun reportLink(month: String): String {
        // The month is placed into the query without enc; the url is read from the reply the same
        // way as in fileLink.
        val txt = Api.rawPublic("GET", "/api/cabinet/progress-report/link?month=$month")
        return ((json.parseToJsonElement(txt) as JsonObject)["url"] as JsonPrimitive).content
    }

    // --- Фото прогресса ---
    suspend fun photos(): List<ProgressPhoto> =
        getList("/api/cabinet/photos", ProgressPhoto.serializer())

    suspend fun hidePhoto(id: Int, hidden: Boolean) {
        // The flag travels as the query text true or false, and no body is passed.
        Api.rawPublic("POST", "/api/cabinet/photos/$id/hide?hidden=$hidden")
    }

    suspend fun deletePhoto(id: Int) {
        Api.rawPublic("DELETE", "/api/cabinet/photos/$id")
    }

    /** Загрузка фото (multipart). */
    suspend fun uploadPhoto(bytes: ByteArray, fileName: String, angle: String, date: String, note: String): ProgressPhoto =
        withContext(Dispatchers.IO) {
            // One form part named file covers the whole byte array, from offset 0 for bytes.size
            // bytes, and is always labelled image/jpeg whatever fileName says.
            val multipart = MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("file", fileName,
                    bytes.toRequestBody("image/jpeg".toMediaType(), 0, bytes.size)).build()
            // angle, date and note are each encoded into the query, and the X-Cabinet header is
            // set here directly on the request.
            val req = Request.Builder()
                .url("${Api.BASE}/api/cabinet/photos?angle=${enc(angle)}&date=${enc(date)}&note=${enc(note)}")
                .header("X-Cabinet", "client").post(multipart).build()
            // execute blocks the thread, which is why the block runs on Dispatchers.IO; use closes
            // the response on every path, including the throw below.
            Api.http.newCall(req).execute().use { r ->
                val txt = r.body?.string() ?: ""
                if (!r.isSuccessful) {
                    // Takes the detail field as the message: {"detail":"Too large"} turns into
                    // "\"Too large\"" through toString and into Too large after trim; text that is
                    // not JSON, or has no detail, falls back to the default message.
                    val msg = runCatching {
                        json.parseToJsonElement(txt).let { (it as? JsonObject)?.get("detail")?.toString()?.trim('"') }
                    }.getOrNull() ?: "Не удалось загрузить фото"
                    // The HTTP status code is kept in the exception together with the message.
                    throw ApiException(r.code, msg)
                }
                // A successful reply must be a single ProgressPhoto object, which becomes the
                // result of withContext.
                json.decodeFromString(ProgressPhoto.serializer(), txt)
            }
        }
}
