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
import androidx.compose.runtime.DisposableEffect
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
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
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
    val current = remember { mutableStateOf<SubscriptionRow?>(null) }
    val tariffs = remember { mutableStateOf<List<TariffRow>>(emptyList()) }
    val upsell = remember { mutableStateOf<UpsellOffer?>(null) }
    val referral = remember { mutableStateOf<ReferralInfo?>(null) }
    val myGifts = remember { mutableStateOf<List<GiftCode>>(emptyList()) }
    val payEnabled = remember { mutableStateOf(false) }
    val loading = remember { mutableStateOf(true) }
    val busyId = remember { mutableStateOf(0) }
    val promoCode = remember { mutableStateOf("") }
    val redeemCode = remember { mutableStateOf("") }
    val redeemBusy = remember { mutableStateOf(false) }
    val myInvoice = remember { mutableStateOf<InvoiceRequestRow?>(null) }
    val invoiceReason = remember { mutableStateOf("") }
    val invoiceBusy = remember { mutableStateOf(false) }
    val medicalOfferSt = remember { mutableStateOf<PendingOffer?>(null) }
    val scope = rememberCoroutineScope()
    val snack = remember { SnackbarHostState() }

    suspend fun reload() = reload(current, tariffs, upsell, payEnabled, referral, myGifts, myInvoice)
    // Перезагрузка данных каждые 20 секунд.
    LaunchedEffect(Unit) {
        // The spinner is dropped only after the first full reload, and later reloads run with the
        // list still on screen.
        while (true) { reload(); loading.value = false; delay(20_000) }
    }
    // Проверка оплаты, оставшейся незавершённой: при входе на экран и при возврате в него (из браузера).
    suspend fun checkPending() {
        // This runs only if a payment key is stored.
        val pk = Api.getPendingPayment() ?: return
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
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    DisposableEffect(lifecycle) {
        val o = LifecycleEventObserver { _, e -> if (e == Lifecycle.Event.ON_RESUME) scope.launch { checkPending() } }
        lifecycle.addObserver(o)
        onDispose { lifecycle.removeObserver(o) }
    }

    // The state is copied to a local so the null check holds and the callbacks use this one offer.
    val offer = medicalOfferSt.value
    if (offer != null) {
        MedicalOfferDialog(
            info = offer.info,
            onDismiss = { medicalOfferSt.value = null },
            // Accepted with its checkbox: paid with the offer accepted.
            onAccept = { confirmPendingOffer(scope, busyId, snack, context, medicalOfferSt, promoCode, offer) },
        )
    }

    Scaffold(
        topBar = { ScreenTopBar("Тариф и оплата", onBack) },
        snackbarHost = { SnackbarHost(snack) },
    ) { pad ->
        if (loading.value) {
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
                SubscriptionItemContent(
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
            items(tariffs.value.size, key = { tariffs.value[it].id }) { i ->
                TariffItemContent(
                    tariffs.value,
                    scope,
                    context,
                    payEnabled,
                    busyId,
                    snack,
                    medicalOfferSt,
                    promoCode,
                )(this, i)
            }
            subscriptionGiftsItem(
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
