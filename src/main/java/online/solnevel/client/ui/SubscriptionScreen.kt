/*
 * Implements the subscription and payment screen. A 20-second polling loop and single calls after
 * each action pull the subscription, tariffs, upsell, referral, gift codes and invoice request
 * through one reload function into state holders owned by SubscriptionScreen. Those holders are
 * passed to plain helper functions that launch coroutines, call the network layer and report
 * results through one snackbar. A purchase stores its payment id before the browser opens, and
 * each ON_RESUME checks that id. Medical tariffs add one more step: pay stops at a consent dialog,
 * and only confirmPendingOffer resumes it with accepted set to true.
 */
package online.solnevel.client.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Group
import androidx.compose.material.icons.filled.Key
import androidx.compose.material.icons.filled.Redeem
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import online.solnevel.client.net.Api
import online.solnevel.client.net.ApiCrm
import online.solnevel.client.net.ApiExtra
import online.solnevel.client.net.CheckoutInfo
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
    // Every holder below is remembered for as long as the screen stays in composition; the helpers
    // write into these same objects, so nothing is copied back by hand.
    val context = LocalContext.current
    val current = remember { mutableStateOf<SubscriptionRow?>(null) }
    val tariffs = remember { mutableStateOf<List<TariffRow>>(emptyList()) }
    val upsell = remember { mutableStateOf<UpsellOffer?>(null) }
    val referral = remember { mutableStateOf<ReferralInfo?>(null) }
    val myGifts = remember { mutableStateOf<List<GiftCode>>(emptyList()) }
    val payEnabled = remember { mutableStateOf(false) }
    val loading = remember { mutableStateOf(true) }
    // Id of the tariff whose payment is being prepared. 0 means nothing is busy, and GiftCard
    // enables its buttons only at 0.
    val busyId = remember { mutableStateOf(0) }
    val promoCode = remember { mutableStateOf("") }
    val redeemCode = remember { mutableStateOf("") }
    val redeemBusy = remember { mutableStateOf(false) }
    val myInvoice = remember { mutableStateOf<InvoiceRequestRow?>(null) }
    val invoiceReason = remember { mutableStateOf("") }
    val invoiceBusy = remember { mutableStateOf(false) }
    // Non-null while the medical consent dialog should be shown; pay sets it and both dialog
    // buttons clear it.
    val medicalOfferSt = remember { mutableStateOf<PendingOffer?>(null) }
    val scope = rememberCoroutineScope()
    val snack = remember { SnackbarHostState() }

    // Local wrapper so the loop and checkPending can refresh all seven holders without repeating
    // the argument list.
    suspend fun reload() = reload(current, tariffs, upsell, payEnabled, referral, myGifts, myInvoice)
    // Перезагрузка данных каждые 20 секунд.
    LaunchedEffect(Unit) {
        // loading turns false after the first pass even if that pass failed, because reload
        // swallows errors. The loop is cancelled when the screen leaves composition.
        while (true) { reload(); loading.value = false; delay(20_000) }
    }
    // Проверка оплаты, оставшейся незавершённой: при входе на экран и при возврате в него (из браузера).
    suspend fun checkPending() {
        // This runs only if a payment key is stored.
        val pk = Api.getPendingPayment() ?: return
        // Any network error during the check is swallowed. Statuses other than the two handled
        // leave the key stored, so the next resume checks it again.
        runCatching {
            // showSnackbar suspends until the message is dismissed, so on success the reload runs
            // only after the user has seen the confirmation.
            when (Api.checkPayment(pk)) {
                "succeeded" -> {
                    Api.clearPendingPayment()
                    snack.showSnackbar("Оплата прошла успешно!")
                    reload()
                }
                "canceled" -> Api.clearPendingPayment()
            }
        }
    }
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Keyed on the lifecycle so the observer is re-registered if the owner changes. Removing it on
    // dispose stops checks from firing after the screen is gone.
    DisposableEffect(lifecycle) {
        // ON_RESUME also fires when the screen first appears, which covers the first visit as well
        // as returning from the browser.
        val o = LifecycleEventObserver { _, e -> if (e == Lifecycle.Event.ON_RESUME) scope.launch { checkPending() } }
        lifecycle.addObserver(o)
        onDispose { lifecycle.removeObserver(o) }
    }

    // The value is read once into a local so that the smart cast to non-null holds inside the
    // dialog lambdas.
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
            // While the first load runs, only a centred spinner is shown and the list is skipped.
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
            // Tariff ids are used as lazy-list keys, so they must be unique within the list, and
            // LazyColumn rejects duplicate keys. The item content is produced by a call that is
            // then invoked with the item scope and the index i.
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
            // Adds the gift and referral section after the tariffs and hands it the same holders,
            // so that actions there can trigger a full reload.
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

// Запрос счёта и оплата тарифа для экрана подписки; состояние экрана приходит холдерами.

/** Запросить счёт (ЮЛ). */
fun sendInvoiceRequest(
    scope: CoroutineScope,
    invoiceBusyState: MutableState<Boolean>,
    snackbar: SnackbarHostState,
    invoiceNoteState: MutableState<String>,
    invoiceReq: MutableState<InvoiceRequestRow?>,
) {
    // Delegated properties read and write the caller's holders directly, so the screen recomposes
    // when they change.
    var invoiceBusy by invoiceBusyState
    var invoiceNote by invoiceNoteState
    // Set before the coroutine starts so the request button is disabled at once, which blocks a
    // double submit.
    invoiceBusy = true
    scope.launch {
        try {
            // The note is trimmed before sending, and an all-space note is sent as an empty
            // string.
            val row = Api.requestInvoice(invoiceNote.trim())
            invoiceReq.value = row
            // The note is cleared only on success; after a failure the typed text stays for
            // another try.
            invoiceNote = ""
            snackbar.showSnackbar("Заявка отправлена — с вами свяжутся для оплаты.")
        } catch (e: Exception) {
            snackbar.showSnackbar(e.message ?: "Не удалось отправить заявку")
        } finally {
            // Reset in finally, so the button becomes usable again after success, an error or
            // cancellation.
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
    // Marks this tariff's card as busy until the coroutine ends; every early return below still
    // passes through finally.
    busyTariff = tariffId
    scope.launch {
        try {
            // Тариф с медицинскими услугами: пациент сначала видит предложение и может не согласиться.
            // Согласие требуется только для такого тарифа.
            if (!accepted) {
                // A failed lookup turns into null and the flow goes on to an ordinary payment. The
                // consent step is needed only when the lookup succeeds and reports a medical
                // tariff.
                val info = runCatching { ApiCrm.checkoutInfo(tariffId, months) }.getOrNull()
                if (info != null && info.medical) {
                    // A medical tariff without an executor cannot be paid at all, and the dialog
                    // would have nothing to show.
                    if (info.executor == null) {
                        snackbar.showSnackbar("Сейчас нет врача с подтверждённой лицензией — тариф с медицинскими услугами оплатить нельзя.")
                        return@launch
                    }
                    // Stops here and lets the screen show MedicalOfferDialog. Payment resumes only
                    // through confirmPendingOffer, which calls back in with accepted set to true
                    // and so skips this block.
                    pendingOffer.value = PendingOffer(tariffId, months, info)
                    return@launch
                }
            }
            // The promo code is read from the shared holder at the time of payment and trimmed. An
            // empty promo code is still passed through.
            val resp = ApiExtra.createPaymentWithPromo(tariffId, months, promoCode.value.trim(), accepted)
            if (resp.confirmation_url.isNotBlank()) {
                // The id is stored before the browser opens, so the ON_RESUME check in
                // SubscriptionScreen finds it when the user comes back.
                Api.setPendingPayment(resp.payment_id) // вернёмся сюда и доберём подтверждение
                context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(resp.confirmation_url)))
            } else snackbar.showSnackbar("Не удалось создать платёж.")
        } catch (e: Exception) {
            snackbar.showSnackbar(e.message ?: "Ошибка оплаты")
        } finally {
            // Clearing to 0 re-enables the pay and gift buttons.
            busyTariff = 0
        }
    }
}

/**
 * Shows one tariff with a month switch between 1 and quarter_months. The price shown follows that
 * switch. For example, price 990, price_quarter 2700 and quarter_months 3 show "990 ₽ / мес." or
 * "2700 ₽ за 3 мес.". The switch value is what onPay receives.
 */
@Composable
fun TariffCard(t: TariffRow, payEnabled: Boolean, busy: Boolean, onPay: (months: Int) -> Unit) {
    // Kept per card, so each tariff remembers its own period choice across recompositions.
    var months by remember { mutableStateOf(1) }
    ElevatedCard(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(14.dp)) {
            Text(t.name, fontWeight = FontWeight.Bold, fontSize = 15.sp)
            if (t.description.isNotBlank()) {
                Spacer(Modifier.height(4.dp))
                Text(t.description, color = MaterialTheme.colorScheme.outline, fontSize = 12.sp)
            }
            Spacer(Modifier.height(8.dp))
            // The crossed-out old price appears only when it is above the current monthly price.
            // It is compared with price even when the quarterly amount is shown.
            if (t.old_price > t.price) {
                Text("${t.old_price.toInt()} ₽", color = MaterialTheme.colorScheme.outline, fontSize = 13.sp,
                    textDecoration = TextDecoration.LineThrough)
            }
            // Any value other than 1 selects the quarterly total, and the label uses
            // quarter_months for the period.
            val amount = if (months == 1) t.price else t.price_quarter
            val suffix = if (months == 1) "₽ / мес." else "₽ за ${t.quarter_months} мес."
            Text("${amount.toInt()} $suffix", color = Green, fontSize = 18.sp, fontWeight = FontWeight.ExtraBold)
            Spacer(Modifier.height(10.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                FilterChip(months == 1, onClick = { months = 1 }, label = { Text("1 месяц") })
                FilterChip(months == t.quarter_months, onClick = { months = t.quarter_months }, label = { Text("${t.quarter_months} мес.") })
            }
            Spacer(Modifier.height(10.dp))
            // Without payments enabled the card shows contact text instead of a button, so onPay
            // cannot be reached.
            if (payEnabled) {
                Button(
                    onClick = { onPay(months) },
                    enabled = !busy,
                    modifier = Modifier.fillMaxWidth(),
                    colors = ButtonDefaults.buttonColors(containerColor = Green),
                ) { Text(if (busy) "Готовим ссылку…" else "Оплатить") }
            } else {
                Text("Для оплаты свяжитесь со специалистом", color = MaterialTheme.colorScheme.outline, fontSize = 12.sp)
            }
        }
    }
}

/**
 * Consent dialog for tariffs with medical services. It lists the executor's details and links, and
 * enables the confirm button only after the checkbox is ticked.
 */
@Composable
internal fun MedicalOfferDialog(
    info: CheckoutInfo,
    onDismiss: () -> Unit,
    onAccept: () -> Unit,
) {
    // Без исполнителя диалог не показывается; оплатить можно только после явного согласия.
    val ex = info.executor ?: return
    val context = LocalContext.current
    // Consent starts unticked each time the dialog enters composition, so each opening needs a
    // fresh tick.
    var agreed by remember { mutableStateOf(false) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Медицинские услуги") },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                // The medical amount gets grouping and no decimals. Where the default locale
                // groups with commas, 12500.0 becomes "12,500" and then "12 500".
                Text("В тариф входят медицинские услуги врача на ${"%,.0f".format(info.amount_medical).replace(',', ' ')} ₽. Их оказывает врач по своей лицензии и по договору с вами; площадка принимает оплату как его агент.", fontSize = 14.sp)
                Spacer(Modifier.height(10.dp))
                // Blank INN and address show a dash. The licence line adds the registry check date
                // only when that date is present.
                listOf(
                    "Исполнитель" to ex.entity,
                    "Врач" to ex.doctor_name,
                    "ИНН" to ex.inn.ifBlank { "—" },
                    "Лицензия" to ("№ " + ex.license_number + if (ex.registry_checked_at.isNotBlank()) " · сверена с реестром " + formatDate(ex.registry_checked_at) else ""),
                    "Адрес" to ex.address.ifBlank { "—" },
                ).forEach { (label, value) ->
                    Text(label.uppercase(), color = MaterialTheme.colorScheme.outline, fontSize = 10.sp, letterSpacing = 0.6.sp, modifier = Modifier.padding(top = 6.dp))
                    Text(value, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                }
                Spacer(Modifier.height(8.dp))
                Row {
                    TextButton(onClick = { openExternal(context, ex.offer_url) }, contentPadding = PaddingValues(horizontal = 0.dp)) { Text("Оферта врача") }
                    Spacer(Modifier.width(12.dp))
                    TextButton(onClick = { openExternal(context, "/executor/${ex.doctor_id}") }, contentPadding = PaddingValues(horizontal = 0.dp)) { Text("Профиль врача") }
                    Spacer(Modifier.width(12.dp))
                    TextButton(onClick = { openExternal(context, "/terms") }, contentPadding = PaddingValues(horizontal = 0.dp)) { Text("Условия agency-сервиса") }
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The confirm button below reads this flag, so unticking disables payment
                    // again.
                    Checkbox(checked = agreed, onCheckedChange = { agreed = it })
                    Text("Принимаю договор на оказание платных медицинских услуг и пользовательское соглашение", fontSize = 13.sp)
                }
            }
        },
        confirmButton = { Button(enabled = agreed, onClick = onAccept) { Text("Принимаю и плачу") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Отмена") } },
    )
}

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
    // Subscription, tariffs, upsell, payment flag, referral, gift codes and invoice request are
    // loaded in that order. After a failure, the earlier holders keep their new values and the
    // later ones keep their old values.
    var subscription by sub
    runCatching {
        // A subscription with id 0 is stored as null, so the screen treats it the same as having
        // no subscription.
        subscription = Api.mySubscription()?.takeIf { it.id != 0 }
        // Tariffs with price 0 or below are dropped, so they appear neither in the tariff list nor
        // in the gift list.
        tariffs.value = Api.tariffs().filter { it.price > 0 }
        upsell.value = Api.upsellOffer()
        payEnabled.value = Api.payEnabled()
        referral.value = ApiExtra.myReferral()
        giftCodes.value = ApiExtra.myGiftCodes()
        invoice.value = Api.invoiceRequest()
    }
}

// Подарки и оплата по принятому медицинскому предложению для экрана подписки.

// A negative tariff id marks the gift purchase of that tariff as busy.
fun buyGift(scope: CoroutineScope, busyTariff: MutableState<Int>, ctx: Context, snackbar: SnackbarHostState, tariffId: Int) {
    // busyTariff is the same holder that pay uses. GiftCard enables its buttons only while this
    // holder is 0, so a running gift purchase disables them.
    busyTariff.value = -tariffId
    scope.launch {
        try {
            // Uses the same payment-return path as pay: the id is stored first, then the browser
            // opens.
            val resp = ApiExtra.buyGift(tariffId, 1)
            if (resp.confirmation_url.isNotBlank()) {
                Api.setPendingPayment(resp.payment_id)
                ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(resp.confirmation_url)))
            } else {
                snackbar.showSnackbar("Не удалось создать платёж.")
            }
        } catch (e: Exception) {
            snackbar.showSnackbar(e.message ?: "Ошибка оплаты")
        } finally {
            // Cleared in finally so the buttons come back after an error as well.
            busyTariff.value = 0
        }
    }
}

/**
 * Activates a gift code typed by the user and refreshes the whole screen on success.
 */
fun redeemGift(
    scope: CoroutineScope, redeemCode: MutableState<String>, redeemBusy: MutableState<Boolean>, snackbar: SnackbarHostState,
    sub: MutableState<SubscriptionRow?>, tariffs: MutableState<List<TariffRow>>, upsell: MutableState<UpsellOffer?>,
    payEnabled: MutableState<Boolean>, referral: MutableState<ReferralInfo?>, myGifts: MutableState<List<GiftCode>>,
    invoiceReq: MutableState<InvoiceRequestRow?>,
) {
    val code = redeemCode.value.trim()
    // A blank code exits before the busy flag is set, so nothing is shown or launched.
    if (code.isEmpty()) return
    redeemBusy.value = true
    scope.launch {
        try {
            val res = ApiExtra.redeemGift(code)
            snackbar.showSnackbar("Подарок активирован: ${res.tariff_name} до ${formatDate(res.end_date)}")
            // The field is cleared only on success, so a mistyped code can be corrected after an
            // error.
            redeemCode.value = ""
            // Runs after the snackbar is dismissed and refreshes the subscription and gift list,
            // so the activated tariff appears.
            reload(sub, tariffs, upsell, payEnabled, referral, myGifts, invoiceReq)
        } catch (e: Exception) {
            snackbar.showSnackbar(e.message ?: "Не удалось активировать код")
        } finally {
            redeemBusy.value = false
        }
    }
}

/**
 * Called by the dialog's confirm button with the offer it showed.
 */
internal fun confirmPendingOffer(
    scope: CoroutineScope, busyTariff: MutableState<Int>, snackbar: SnackbarHostState, ctx: Context,
    pending: MutableState<PendingOffer?>, promoCode: MutableState<String>, offer: PendingOffer,
) {
    // Cleared first so the dialog closes before the payment request starts.
    pending.value = null
    // Passing true skips the checkout lookup in pay, so the dialog does not reopen, and it tells
    // the server that the offer was accepted.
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

/**
 * Referral block. It shows the discounts, the user's code, a button that copies a share link and
 * the count of invited friends.
 */
@Composable
internal fun ReferralCard(referral: ReferralInfo?) {
    val context = LocalContext.current
    ElevatedCard(
        modifier = Modifier.fillMaxWidth(),
    ) {
        Column(
            modifier = Modifier.padding(16.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Filled.Group, null, tint = green)
                Spacer(Modifier.width(10.dp))
                Text("Приведи друга", fontWeight = FontWeight.Bold, fontSize = 15.sp)
            }
            // A null referral means loading failed or has not yet succeeded; only a short notice
            // is shown under the header.
            if (referral == null) {
                Spacer(Modifier.height(8.dp))
                Text(
                    "Не удалось загрузить",
                    color = MaterialTheme.colorScheme.outline,
                    fontSize = 12.sp,
                )
                return@Column
            }
            Spacer(Modifier.height(8.dp))
            Text(
                "Друг получит скидку ${referral.referee_discount_pct}% " +
                    "на первую оплату, а вы — промокод на ${referral.referrer_reward_pct}% " +
                    "после его первой оплаты.",
                color = MaterialTheme.colorScheme.outline,
                fontSize = 12.sp,
                lineHeight = 16.sp,
            )
            Spacer(Modifier.height(10.dp))
            // The link is built from the referral code. The copy button copies this link, not the
            // bare code shown beside it.
            val shareUrl = "https://referral-site.example/client?ref=${referral.referral_code}"
            Row(verticalAlignment = Alignment.CenterVertically) {
                Surface(
                    shape = RoundedCornerShape(10.dp),
                    color = MaterialTheme.colorScheme.surfaceVariant,
                ) {
                    Text(
                        referral.referral_code,
                        fontWeight = FontWeight.Bold,
                        fontSize = 13.sp,
                        modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                    )
                }
                Spacer(Modifier.width(10.dp))
                IconButton(onClick = { copyToClipboard(context, shareUrl) }) {
                    Icon(Icons.Filled.ContentCopy, contentDescription = "Скопировать ссылку")
                }
            }
            Spacer(Modifier.height(8.dp))
            Text(
                "Приглашено друзей: ${referral.referred_count}",
                color = MaterialTheme.colorScheme.outline,
                fontSize = 12.sp,
            )
        }
    }
}

/**
 * Gift purchase and redemption block. Buying is offered only when payments are enabled; redeeming
 * and the list of the user's codes are always shown.
 */
@Composable
internal fun GiftCard(
    tariffs: List<TariffRow>,
    payEnabled: Boolean,
    myGifts: List<GiftCode>,
    busyTariffId: Int,
    redeemCode: String,
    redeemBusy: Boolean,
    onBuyGift: (Int) -> Unit,
    onRedeemCodeChange: (String) -> Unit,
    onRedeem: () -> Unit
) {
    ElevatedCard(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Filled.Redeem, null, tint = green)
                Spacer(Modifier.width(10.dp))
                Text("Подарить подписку", fontWeight = FontWeight.Bold, fontSize = 15.sp)
            }
            Spacer(Modifier.height(6.dp))
            Text(
                "Оплатите тариф — получите код, который сможет активировать любой другой аккаунт.",
                color = MaterialTheme.colorScheme.outline, fontSize = 12.sp, lineHeight = 16.sp
            )
            if (payEnabled) {
                Spacer(Modifier.height(10.dp))
                // One row for each tariff in the list passed in; reload has already removed free
                // tariffs.
                tariffs.forEach { t ->
                    Row(
                        Modifier.fillMaxWidth().padding(vertical = 4.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text("${t.name} — ${t.price.toInt()} ₽", Modifier.weight(1f), fontSize = 13.sp)
                        // Every buy button is disabled while any payment is in progress, which
                        // includes a tariff payment started from a tariff card.
                        OutlinedButton(
                            onClick = { onBuyGift(t.id) },
                            enabled = busyTariffId == 0
                        ) {
                            // The spinner is shown only when the busy id equals this tariff's id.
                            if (busyTariffId == t.id) CircularProgressIndicator(
                                Modifier.size(16.dp), strokeWidth = 2.dp
                            ) else Text("Купить")
                        }
                    }
                }
            }
            Spacer(Modifier.height(14.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Filled.Key, null, Modifier.size(18.dp), tint = green)
                Spacer(Modifier.width(8.dp))
                Text("Активировать подарочный код", fontWeight = FontWeight.SemiBold, fontSize = 13.sp)
            }
            Spacer(Modifier.height(8.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                OutlinedTextField(
                    value = redeemCode,
                    onValueChange = onRedeemCodeChange,
                    modifier = Modifier.weight(1f),
                    placeholder = { Text("Код") },
                    singleLine = true
                )
                Spacer(Modifier.width(8.dp))
                // Disabled while a redemption runs or while the field is blank. redeemGift checks
                // for a blank code again after trimming.
                Button(
                    onClick = onRedeem,
                    enabled = !redeemBusy && redeemCode.isNotBlank(),
                    colors = ButtonDefaults.buttonColors(containerColor = green)
                ) {
                    if (redeemBusy) CircularProgressIndicator(
                        Modifier.size(16.dp), color = Color.White, strokeWidth = 2.dp
                    ) else Text("Активировать")
                }
            }
            // The list heading and rows appear only when the user has at least one gift code.
            if (myGifts.isNotEmpty()) {
                Spacer(Modifier.height(14.dp))
                Text("Мои подарочные коды", fontWeight = FontWeight.SemiBold, fontSize = 13.sp)
                // Known statuses get readable labels; any other status string is shown as
                // received.
                myGifts.forEach { g ->
                    val statusLabel = when (g.status) {
                        "paid" -> "Готов к активации"
                        "redeemed" -> "Активирован"
                        "pending" -> "Ожидает оплаты"
                        else -> g.status
                    }
                    Row(
                        Modifier.fillMaxWidth().padding(vertical = 4.dp),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.Top
                    ) {
                        Text("${g.tariff_name} — ${g.code}", fontSize = 12.sp)
                        Text(statusLabel, color = green, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
                    }
                }
            }
        }
    }
}

/**
 * Puts plain text on the system clipboard. The label passed along with it is metadata and is not
 * part of the copied text.
 */
internal fun copyToClipboard(context: Context, text: String) {
    val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    cm.setPrimaryClip(ClipData.newPlainText("Реферальная ссылка", text))
}
