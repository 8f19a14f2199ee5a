package online.solnevel.client.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import online.solnevel.client.net.Api
import online.solnevel.client.net.ApiCrm
import online.solnevel.client.net.ApiExtra
import online.solnevel.client.net.InvoiceRequestRow

// Запрос счёта и оплата тарифа для экрана подписки; состояние экрана приходит холдерами.

/** Запросить счёт (ЮЛ). */
fun sendInvoiceRequest(
    scope: CoroutineScope,
    invoiceBusyState: MutableState<Boolean>,
    snackbar: SnackbarHostState,
    invoiceNoteState: MutableState<String>,
    invoiceReq: MutableState<InvoiceRequestRow?>,
) {
    var invoiceBusy by invoiceBusyState
    var invoiceNote by invoiceNoteState
    invoiceBusy = true
    scope.launch {
        try {
            val row = Api.requestInvoice(invoiceNote.trim())
            invoiceReq.value = row
            // The note is cleared only on success, so a failed request can be resent as typed.
            invoiceNote = ""
            snackbar.showSnackbar("Заявка отправлена — с вами свяжутся для оплаты.")
        } catch (e: Exception) {
            snackbar.showSnackbar(e.message ?: "Не удалось отправить заявку")
        } finally {
            invoiceBusy = false
        }
    }
}

/** Создать оплату заданного тарифа (в т.ч. с промокодом) и открыть её в браузере. */
internal fun pay(
    scope: CoroutineScope,
    busyTariffState: MutableState<Int>,
    snackbar: SnackbarHostState,
    context: Context,
    pendingOffer: MutableState<PendingOffer?>,
    promoCode: MutableState<String>,
    tariffId: Int,
    months: Int,
    accepted: Boolean = false,
) {
    var busyTariff by busyTariffState
    // A non-zero value marks the tariff being paid. finally resets it to 0, including on the
    // early returns.
    busyTariff = tariffId
    scope.launch {
        try {
            // Тариф с медицинскими услугами: пациент сначала видит предложение и может не согласиться.
            // Согласие требуется только для такого тарифа.
            if (!accepted) {
                // If the checkout info cannot be loaded, the tariff is treated as non-medical
                // and payment goes ahead without an offer.
                val info = runCatching { ApiCrm.checkoutInfo(tariffId, months) }.getOrNull()
                if (info != null && info.medical) {
                    if (info.executor == null) {
                        snackbar.showSnackbar("Сейчас нет врача с подтверждённой лицензией — тариф с медицинскими услугами оплатить нельзя.")
                        return@launch
                    }
                    // No payment is created here. The offer keeps the tariff and months so
                    // payment can be resumed with consent.
                    pendingOffer.value = PendingOffer(tariffId, months, info)
                    return@launch
                }
            }
            val resp = ApiExtra.createPaymentWithPromo(tariffId, months, promoCode.value.trim(), accepted)
            if (resp.confirmation_url.isNotBlank()) {
                // Store the payment id before opening the browser, so the ON_RESUME check
                // after returning can confirm it.
                Api.setPendingPayment(resp.payment_id) // вернёмся сюда и доберём подтверждение
                context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(resp.confirmation_url)))
            } else snackbar.showSnackbar("Не удалось создать платёж.")
        } catch (e: Exception) {
            snackbar.showSnackbar(e.message ?: "Ошибка оплаты")
        } finally {
            busyTariff = 0
        }
    }
}
