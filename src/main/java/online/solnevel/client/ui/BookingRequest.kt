package online.solnevel.client.ui

import androidx.compose.runtime.MutableState
import online.solnevel.client.net.ApiCrm
import online.solnevel.client.net.BookableSpecialist

/**
 * Отправляет запрос на запись к специалисту. Режим «Онлайн» уходит как «online»,
 * только если специалист принимает по видео.
 *
 * Успех → tick и флаг done. Ошибка показывается текстом; для SELF_BOOKING_DISABLED
 * и CONSULT_CONSENT_REQUIRED — отдельные понятные тексты. В конце снимается флаг busy.
 */
suspend fun requestBooking(
    specialist: BookableSpecialist,
    needConsent: Boolean,
    videoOk: Boolean,
    dateState: MutableState<String>,
    slotState: MutableState<String>,
    commentState: MutableState<String>,
    consentBoxState: MutableState<Boolean>,
    onlineState: MutableState<Boolean>,
    tick: () -> Unit,
    doneState: MutableState<Boolean>,
    errorState: MutableState<String>,
    pickedState: MutableState<BookableSpecialist?>,
    busyState: MutableState<Boolean>
) {
    // Every failure of the call is captured here, so the code below always runs and busy is reset
    // either way.
    val result = runCatching {
        // Consent is sent only when required and ticked; "online" needs both the user's choice and
        // video support, otherwise "offline".
        ApiCrm.requestAppointment(
            specialistId = specialist.id,
            date = dateState.value,
            time = slotState.value,
            comment = commentState.value.trim(),
            consultConsent = needConsent && consentBoxState.value,
            format = if (onlineState.value && videoOk) "online" else "offline"
        )
    }
    if (result.isSuccess) {
        tick()
        doneState.value = true
    }
    result.exceptionOrNull()?.let { err ->
        // Известные отказы сервера получают понятный текст; при отсутствии согласия
        // специалист перевыбирается со сброшенным признаком согласия.
        val text = err.message.orEmpty()
        // Codes are matched as substrings of the exception message in this order, so a message
        // holding both gets the self-booking text.
        when {
            text.contains("SELF_BOOKING_DISABLED") -> {
                errorState.value =
                    "Самостоятельная запись сейчас отключена. Напишите специалисту в чат."
            }

            text.contains("CONSULT_CONSENT_REQUIRED") -> {
                pickedState.value = specialist.copy(ids_granted = false)
                errorState.value =
                    "Для записи к врачу подтвердите информированное добровольное согласие."
            }

            else -> {
                // A failure without a message falls back to the generic text.
                errorState.value = err.message ?: "Не удалось отправить запрос"
            }
        }
    }
    busyState.value = false
}
