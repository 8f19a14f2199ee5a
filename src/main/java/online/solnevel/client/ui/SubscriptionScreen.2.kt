package online.solnevel.client.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.navigation.NavController
import kotlinx.coroutines.launch
import online.solnevel.client.net.Api
import online.solnevel.client.net.ApiCrm
import online.solnevel.client.net.ApiExtra
import online.solnevel.client.net.InvoiceRequestRow
import online.solnevel.client.net.MeResponse
import online.solnevel.client.net.SubscriptionStatus
import online.solnevel.client.net.TariffRow

// Экран подписки: тарифы, промокод, возможность запросить счёт (ЮЛ). Успешная оплата
// подтверждается на экране автоматически (по помеченному платежу).
@Composable
fun SubscriptionScreen(nav: NavController, me: MeResponse?, onPaid: () -> Unit) {
    val scope = rememberCoroutineScope()
    val snackbar = remember { SnackbarHostState() }
    val context = LocalContext.current
    val events = androidx.lifecycle.compose.LocalLifecycleOwner.current.lifecycle
    var tariffs by remember { mutableStateOf<List<TariffRow>?>(null) }
    var sub by remember { mutableStateOf<SubscriptionStatus?>(null) }
    var busyTariff by remember { mutableStateOf(0) }
    var promoCode by remember { mutableStateOf("") }
    var invoiceBusy by remember { mutableStateOf(false) }
    var invoiceNote by remember { mutableStateOf("") }
    var invoiceReq by remember { mutableStateOf<InvoiceRequestRow?>(null) }
    // Оффер тарифа с медицинскими услугами, ждущий подтверждения пациента (null = нет).
    var pendingOffer by remember { mutableStateOf<PendingOffer?>(null) }

    // Each resume asks the server to confirm a stored pending payment. The observer is removed on
    // dispose so it does not outlive the screen.
    DisposableEffect(events) {
        val o = LifecycleEventObserver { _, e ->
            if (e == Lifecycle.Event.ON_RESUME) {
                scope.launch {
                    // Пользователь мог только что оплатить в браузере и вернуться сюда.
                    val granted = runCatching { Api.confirmPendingPayment() }.getOrDefault(false)
                    // A failed confirmation counts as not granted, so onPaid runs only on a true
                    // result.
                    if (granted) {
                        snackbar.showSnackbar("Оплата прошла — подписка продлена")
                        onPaid()
                    }
                }
            }
        }
        events.addObserver(o)
        onDispose { events.removeObserver(o) }
    }
    LaunchedEffect(Unit) {
        // If the "para" tariffs fail to load, fall back to the full list. If both fail, tariffs
        // stays null.
        runCatching { tariffs = Api.tariffs("para") }
            .onFailure { runCatching { tariffs = Api.patientTariffsAll() } }
        // A failed status request leaves sub null.
        runCatching { sub = Api.subscriptionStatus("para") }
    }

    /** Запросить счёт (ЮЛ). */
    fun sendInvoiceRequest() {
        invoiceBusy = true
        scope.launch {
            try {
                val row = Api.requestInvoice(invoiceNote.trim())
                invoiceReq = row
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
    fun pay(tariffId: Int, months: Int, accepted: Boolean = false) {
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
                        pendingOffer = PendingOffer(tariffId, months, info)
                        return@launch
                    }
                }
                val resp = ApiExtra.createPaymentWithPromo(tariffId, months, promoCode.trim(), accepted)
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

}
