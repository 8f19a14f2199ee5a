package online.solnevel.client.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import online.solnevel.client.net.Api
import online.solnevel.client.net.ApiExtra
import online.solnevel.client.net.GiftCode
import online.solnevel.client.net.InvoiceRequestRow
import online.solnevel.client.net.ReferralInfo
import online.solnevel.client.net.SubscriptionRow
import online.solnevel.client.net.TariffRow
import online.solnevel.client.net.UpsellOffer

// Подарки и оплата по принятому медицинскому предложению для экрана подписки.

// A negative tariff id marks the gift purchase of that tariff as busy.
fun buyGift(scope: CoroutineScope, busyTariff: MutableState<Int>, ctx: Context, snackbar: SnackbarHostState, tariffId: Int) {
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

fun redeemGift(
    scope: CoroutineScope, redeemCode: MutableState<String>, redeemBusy: MutableState<Boolean>, snackbar: SnackbarHostState,
    sub: MutableState<SubscriptionRow?>, tariffs: MutableState<List<TariffRow>>, upsell: MutableState<UpsellOffer?>,
    payEnabled: MutableState<Boolean>, referral: MutableState<ReferralInfo?>, myGifts: MutableState<List<GiftCode>>,
    invoiceReq: MutableState<InvoiceRequestRow?>,
) {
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

internal fun confirmPendingOffer(
    scope: CoroutineScope, busyTariff: MutableState<Int>, snackbar: SnackbarHostState, ctx: Context,
    pending: MutableState<PendingOffer?>, promoCode: MutableState<String>, offer: PendingOffer,
) {
    // Cleared first, so the offer is gone even if the payment then fails.
    pending.value = null
    pay(
        scope,
        busyTariff,
        snackbar,
        ctx,
        pending,
        promoCode,
        offer.tariffId,
        offer.months,
        true,
    )
}
