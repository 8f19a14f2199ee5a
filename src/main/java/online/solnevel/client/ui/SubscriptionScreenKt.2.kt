package online.solnevel.client.ui

import android.content.Intent
import android.net.Uri
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import kotlinx.coroutines.launch
import online.solnevel.client.net.Api
import online.solnevel.client.net.ApiExtra
import online.solnevel.client.net.GiftCode
import online.solnevel.client.net.InvoiceRequestRow
import online.solnevel.client.net.ReferralInfo
import online.solnevel.client.net.SubscriptionRow
import online.solnevel.client.net.TariffRow
import online.solnevel.client.net.UpsellOffer

@Composable
fun SubscriptionScreen(onBack: () -> Unit) {
    val scope = rememberCoroutineScope()
    val snackbar = remember { SnackbarHostState() }
    val ctx = LocalContext.current

    val sub = remember { mutableStateOf<SubscriptionRow?>(null) }
    val tariffs = remember { mutableStateOf<List<TariffRow>>(emptyList()) }
    val upsell = remember { mutableStateOf<UpsellOffer?>(null) }
    val pending = remember { mutableStateOf<PendingOffer?>(null) }
    val payEnabled = remember { mutableStateOf(false) }
    val referral = remember { mutableStateOf<ReferralInfo?>(null) }
    val myGifts = remember { mutableStateOf<List<GiftCode>>(emptyList()) }
    val invoiceReq = remember { mutableStateOf<InvoiceRequestRow?>(null) }
    val redeemCode = remember { mutableStateOf("") }
    val redeemBusy = remember { mutableStateOf(false) }
    val busyTariff = remember { mutableStateOf(0) }

    // A negative tariff id marks the gift purchase of that tariff as busy.
    fun buyGift(tariffId: Int) {
        busyTariff.value = -tariffId
        scope.launch {
            try {
                val resp = ApiExtra.buyGift(tariffId, 1)
                // A blank confirmation URL counts as a failed payment, and nothing is opened.
                if (resp.confirmation_url.isNotBlank()) {
                    // The payment id is stored before handing off to the browser, because
                    // startActivity leaves the app and the result arrives only on return.
                    Api.setPendingPayment(resp.payment_id)
                    ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(resp.confirmation_url)))
                } else {
                    snackbar.showSnackbar("Не удалось создать платёж.")
                }
            } catch (e: Exception) {
                snackbar.showSnackbar(e.message ?: "Ошибка оплаты")
            } finally {
                // Resets on every path, so the busy mark ends once the browser is launched, not
                // when payment completes.
                busyTariff.value = 0
            }
        }
    }

    fun redeemGift() {
        val code = redeemCode.value.trim()
        // A blank or whitespace-only code is ignored silently, with no request and no message.
        if (code.isEmpty()) return
        redeemBusy.value = true
        scope.launch {
            try {
                val res = ApiExtra.redeemGift(code)
                snackbar.showSnackbar("Подарок активирован: ${res.tariff_name} до ${formatDate(res.end_date)}")
                // The field is cleared only on success, so a rejected code stays editable.
                redeemCode.value = ""
                reload(sub, tariffs, upsell, payEnabled, referral, myGifts, invoiceReq)
            } catch (e: Exception) {
                snackbar.showSnackbar(e.message ?: "Не удалось активировать код")
            } finally {
                redeemBusy.value = false
            }
        }
    }

    fun confirmPendingOffer(offer: PendingOffer) {
        // Cleared first, so the offer is gone even if the payment then fails.
        pending.value = null
        pay(
            scope,
            busyTariff,
            snackbar,
            ctx,
            pending,
            redeemCode,
            offer.tariffId,
            offer.months,
            true,
        )
    }

}
