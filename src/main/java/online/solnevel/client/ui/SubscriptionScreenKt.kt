package online.solnevel.client.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import online.solnevel.client.net.Api
import online.solnevel.client.net.ApiExtra
import online.solnevel.client.net.GiftCode
import online.solnevel.client.net.InvoiceRequestRow
import online.solnevel.client.net.ReferralInfo
import online.solnevel.client.net.SubscriptionRow
import online.solnevel.client.net.TariffRow
import online.solnevel.client.net.UpsellOffer

// Loads all subscription data one request after another; any failure stops the
// remaining requests and is ignored.
internal suspend fun reload(
    sub: MutableState<SubscriptionRow?>,
    tariffs: MutableState<List<TariffRow>>,
    upsell: MutableState<UpsellOffer?>,
    payEnabled: MutableState<Boolean>,
    referral: MutableState<ReferralInfo?>,
    giftCodes: MutableState<List<GiftCode>>,
    invoice: MutableState<InvoiceRequestRow?>,
) {
    var subscription by sub
    // On a failure, fields assigned before the failing call keep their new values and later
    // ones keep their previous values.
    runCatching {
        // A subscription with id 0 is treated the same as none, so the screen sees null.
        subscription = Api.mySubscription()?.takeIf { it.id != 0 }
        // Tariffs priced zero or below are dropped; for example, prices 0, 150 and -5 leave
        // only the 150 tariff.
        tariffs.value = Api.tariffs().filter { it.price > 0 }
        upsell.value = Api.upsellOffer()
        payEnabled.value = Api.payEnabled()
        referral.value = ApiExtra.myReferral()
        giftCodes.value = ApiExtra.myGiftCodes()
        invoice.value = Api.invoiceRequest()
    }
}
