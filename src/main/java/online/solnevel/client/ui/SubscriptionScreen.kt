package online.solnevel.client.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import online.solnevel.client.net.Api
import online.solnevel.client.net.GiftCode
import online.solnevel.client.net.InvoiceRequestRow
import online.solnevel.client.net.ReferralInfo
import online.solnevel.client.net.SubscriptionRow
import online.solnevel.client.net.TariffRow
import online.solnevel.client.net.UpsellOffer

// Экран «Тариф и оплата»: состояние экрана, периодическая перезагрузка, проверка незавершённой
// оплаты и список с тарифами.
@Composable
fun SubscriptionScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    var current by remember { mutableStateOf<SubscriptionRow?>(null) }
    var tariffs by remember { mutableStateOf<List<TariffRow>>(emptyList()) }
    var upsell by remember { mutableStateOf<UpsellOffer?>(null) }
    var referral by remember { mutableStateOf<ReferralInfo?>(null) }
    var myGifts by remember { mutableStateOf<List<GiftCode>>(emptyList()) }
    var payEnabled by remember { mutableStateOf(false) }
    var loading by remember { mutableStateOf(true) }
    var busyId by remember { mutableStateOf(0) }
    var promoCode by remember { mutableStateOf("") }
    var redeemCode by remember { mutableStateOf("") }
    var redeemBusy by remember { mutableStateOf(false) }
    var myInvoice by remember { mutableStateOf<InvoiceRequestRow?>(null) }
    var invoiceReason by remember { mutableStateOf("") }
    var invoiceBusy by remember { mutableStateOf(false) }
    var medicalOfferSt by remember { mutableStateOf<PendingOffer?>(null) }
    val scope = rememberCoroutineScope()
    val snack = remember { SnackbarHostState() }

    suspend fun reload() {
        // Each request is wrapped on its own, so one failed call leaves the others intact; a
        // failure gives null or an empty list rather than keeping the old value.
        current = runCatching { Api.mySubscription() }.getOrNull()
        tariffs = runCatching { Api.tariffs() }.getOrElse { emptyList() }
        // An offer is kept only when its show flag is set; otherwise it becomes null.
        upsell = runCatching { Api.checkUpsell() }.getOrNull()?.takeIf { it.show }
        payEnabled = Api.flagBool("subscription_payments_enabled", false)
        referral = runCatching { Api.myReferral() }.getOrNull()
        myGifts = runCatching { Api.myGifts() }.getOrElse { emptyList() }
        myInvoice = runCatching { Api.myInvoiceRequest() }.getOrNull()
    }

    // Перезагрузка данных каждые 20 секунд.
    LaunchedEffect(Unit) {
        // The spinner is dropped only after the first full reload, and later reloads run with the
        // list still on screen.
        while (true) { reload(); loading = false; delay(20_000) }
    }
    // Проверка оплаты, оставшейся незавершённой.
    LaunchedEffect(Unit) {
        // This runs once per entry into the screen, and only if a payment key is stored.
        val pk = Api.pendingPayment ?: return@LaunchedEffect
        runCatching {
            // Any other status, or a failed check, keeps the stored key, so the payment is checked
            // again the next time the screen opens.
            when (Api.checkPayment(pk)) {
                "succeeded" -> {
                    // The key is cleared before the suspending snackbar, so leaving the screen
                    // while the snackbar shows cannot report the same payment twice.
                    Api.clearPendingPayment()
                    snack.showSnackbar("Оплата прошла успешно!")
                    reload()
                }
                "canceled" -> Api.clearPendingPayment()
            }
        }
    }

    // The state is copied to a local so the null check holds and the callbacks use this one offer.
    val offer = medicalOfferSt
    if (offer != null) {
        MedicalOfferDialog(
            info = offer.info,
            onDismiss = { medicalOfferSt = null },
            onAccept = {
                scope.launch {
                    val accepted = runCatching {
                        // A blank promo code is sent as null.
                        Api.acceptMedicalOffer(offer.info.offer, promoCode.trim().ifEmpty { null })
                    }.getOrDefault(false)
                    if (accepted) {
                        medicalOfferSt = null
                        snack.showSnackbar("Предложение активировано — добро пожаловать!")
                    } else {
                        // The dialog stays open for another try unless the user is sent to log in.
                        val gotoLogin = shouldOfferLoginRecovery(Api.isLoggedIn)
                        snack.showSnackbar("Предложение недоступно, войдите в аккаунт")
                        if (gotoLogin) {
                            Api.promptLogin(context)
                            medicalOfferSt = null
                        }
                    }
                }
            },
        )
    }

    Scaffold(
        topBar = { ScreenTopBar("Тариф и оплата", onBack) },
        snackbarHost = { SnackbarHost(snack) },
    ) { pad ->
        if (loading) {
            Box(Modifier.fillMaxSize().padding(pad), Alignment.Center) {
                CircularProgressIndicator()
            }
            return@Scaffold
        }

        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(pad),
            contentPadding = PaddingValues(16.dp),
        ) {
            item {
                subscriptionHeader(
                    current,
                    scope,
                    myInvoice,
                    invoiceReason,
                    invoiceBusy,
                    snack,
                    upsell,
                    context,
                    busyId,
                    medicalOfferSt,
                    promoCode,
                    payEnabled,
                )
            }
            // Tariffs are keyed by id so rows keep their state across the 20-second reloads; ids
            // must be unique, or LazyColumn throws.
            items(tariffs, key = { it.id }) { tariff ->
                tariffItem(
                    tariff,
                    scope,
                    context,
                    payEnabled,
                    busyId,
                    snack,
                    medicalOfferSt,
                    promoCode,
                )
            }
            item {
                subscriptionFooter(
                    scope,
                    context,
                    referral,
                    tariffs,
                    payEnabled,
                    myGifts,
                    busyId,
                    redeemCode,
                    redeemBusy,
                    snack,
                    current,
                    upsell,
                    myInvoice,
                )
            }
        }
    }
}
