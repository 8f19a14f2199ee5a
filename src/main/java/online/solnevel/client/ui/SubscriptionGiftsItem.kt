/*
 * Adds one lazy-list entry holding the referral card and the gift card. It reads the current
 * values of shared MutableState holders and wires the card's events back to those same holders.
 * Gift purchases go through buyGift and code redemption goes through redeemGift, and both receive
 * the state holders they need.
 */
package online.solnevel.client.ui

import android.content.Context
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import online.solnevel.client.net.GiftCode
import online.solnevel.client.net.InvoiceRequestRow
import online.solnevel.client.net.ReferralInfo
import online.solnevel.client.net.SubscriptionRow
import online.solnevel.client.net.TariffRow
import online.solnevel.client.net.UpsellOffer

internal fun LazyListScope.subscriptionGiftsItem(
    scope: CoroutineScope,
    ctx: Context,
    referral: MutableState<ReferralInfo?>,
    tariffs: MutableState<List<TariffRow>>,
    payEnabled: MutableState<Boolean>,
    myGifts: MutableState<List<GiftCode>>,
    busyTariff: MutableState<Int>,
    redeemCode: MutableState<String>,
    redeemBusy: MutableState<Boolean>,
    snackbar: SnackbarHostState,
    sub: MutableState<SubscriptionRow?>,
    upsell: MutableState<UpsellOffer?>,
    invoiceReq: MutableState<InvoiceRequestRow?>,
) {
    // A single item with no key, so both cards scroll together. Reading each .value here makes the
    // item recompose whenever one of those states changes.
    item {
        Spacer(Modifier.height(10.dp))
        ReferralCard(referral.value)
        Spacer(Modifier.height(14.dp))
        // Text edits write straight into redeemCode, which the card reads back on the next
        // recomposition. buyGift receives the tapped tariff id together with busyTariff.
        GiftCard(
            tariffs = tariffs.value,
            payEnabled = payEnabled.value,
            myGifts = myGifts.value,
            busyTariffId = busyTariff.value,
            redeemCode = redeemCode.value,
            redeemBusy = redeemBusy.value,
            onBuyGift = { tariffId -> buyGift(scope, busyTariff, ctx, snackbar, tariffId) },
            onRedeemCodeChange = { redeemCode.value = it },
            onRedeem = {
                redeemGift(scope, redeemCode, redeemBusy, snackbar, sub, tariffs, upsell, payEnabled, referral, myGifts, invoiceReq)
            },
        )
    }
}
