package online.solnevel.client.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import online.solnevel.client.net.Api
import online.solnevel.client.net.ApiExtra
import online.solnevel.client.net.GiftCode
import online.solnevel.client.net.InvoiceRequestRow
import online.solnevel.client.net.ReferralInfo
import online.solnevel.client.net.SubscriptionRow
import online.solnevel.client.net.TariffRow
import online.solnevel.client.net.UpsellOffer

@Composable
fun SubscriptionScreen() {
    var subscription by remember { mutableStateOf<SubscriptionRow?>(null) }
    var tariffs by remember { mutableStateOf<List<TariffRow>>(emptyList()) }
    var upsell by remember { mutableStateOf<UpsellOffer?>(null) }
    var referral by remember { mutableStateOf<ReferralInfo?>(null) }
    var giftCodes by remember { mutableStateOf<List<GiftCode>>(emptyList()) }
    var payEnabled by remember { mutableStateOf(false) }
    var showDialog by remember { mutableStateOf(false) }
    var selectedIndex by remember { mutableStateOf(0) }
    var inputText by remember { mutableStateOf("") }
    var messageText by remember { mutableStateOf("") }
    var showInvoiceForm by remember { mutableStateOf(false) }
    var invoice by remember { mutableStateOf<InvoiceRequestRow?>(null) }
    var invoiceNote by remember { mutableStateOf("") }
    var showConfirm by remember { mutableStateOf(false) }
    var pendingOffer by remember { mutableStateOf<PendingOffer?>(null) }

    // Loads all subscription data one request after another; any failure stops the
    // remaining requests and is ignored.
    suspend fun reload() {
        // On a failure, fields assigned before the failing call keep their new values and later
        // ones keep their previous values.
        runCatching {
            // A subscription with id 0 is treated the same as none, so the screen sees null.
            subscription = Api.mySubscription()?.takeIf { it.id != 0 }
            // Tariffs priced zero or below are dropped; for example, prices 0, 150 and -5 leave
            // only the 150 tariff.
            tariffs = Api.tariffs().filter { it.price > 0 }
            upsell = Api.upsellOffer()
            payEnabled = Api.payEnabled()
            referral = ApiExtra.myReferral()
            giftCodes = ApiExtra.myGiftCodes()
            invoice = Api.invoiceRequest()
        }
    }

    // The Unit key runs this once when the screen enters composition, not on every recomposition.
    LaunchedEffect(Unit) { reload() }

}
