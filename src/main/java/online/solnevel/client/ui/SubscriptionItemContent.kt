/*
 * Builds the top item of the subscription screen's lazy list from mutable states that the caller
 * owns and shares. The subscription row decides between a green active-tariff banner and a red
 * card that hands invoice requests to SubscriptionInvoiceCardContent. An upsell card follows when
 * upsellState holds an offer, a promo-code field when payEnabledState is true, and then a section
 * heading. busyTariffState acts as a payment lock: zero means no payment is running, and a tariff
 * id marks the tariff being paid. The promo field writes promoCodeState, which the upsell button
 * passes to pay along with the offer's tariff id.
 */
package online.solnevel.client.ui

import android.content.Context
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Autorenew
import androidx.compose.material.icons.filled.TrendingUp
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import online.solnevel.client.net.InvoiceRequestRow
import online.solnevel.client.net.SubscriptionRow
import online.solnevel.client.net.UpsellOffer

/**
 * Первый элемент списка на экране абонемента: статус абонемента, предложение
 * улучшить тариф, поле промокода и заголовок «Доступные тарифы».
 */
@Composable
internal fun LazyItemScope.SubscriptionItemContent(
  subState: MutableState<SubscriptionRow?>,
  scope: CoroutineScope,
  invoiceReqState: MutableState<InvoiceRequestRow?>,
  invoiceNoteState: MutableState<String>,
  invoiceBusyState: MutableState<Boolean>,
  snackbar: SnackbarHostState,
  upsellState: MutableState<UpsellOffer?>,
  context: Context,
  busyTariffState: MutableState<Int>,
  offerState: MutableState<PendingOffer?>,
  promoCodeState: MutableState<String>,
  payEnabledState: MutableState<Boolean>,
) {
    // Баннер статуса абонемента.
    val sub = subState.value
    // A null row is taken to mean no paid tariff, so the invoice card replaces the status banner
    // instead of appearing beside it.
    if (sub != null) {
      ElevatedCard(Modifier.fillMaxWidth()) {
        Row(Modifier.padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
          Icon(Icons.Filled.Autorenew, contentDescription = null, tint = green)
          Spacer(Modifier.width(10.dp))
          Column {
            Text("Тариф «${sub.tariff_name}» активен", fontSize = 14.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(2.dp))
            // days_left is printed as it comes in the row and is not recomputed from end_date
            // here.
            Text("до ${formatDate(sub.end_date)} · осталось дней: ${sub.days_left}", color = MaterialTheme.colorScheme.outline, fontSize = 12.sp)
          }
        }
      }
    } else {
      // Тариф не оплачен → красная плашка и запрос счёта.
      ElevatedCard(Modifier.fillMaxWidth(),
        colors = CardDefaults.elevatedCardColors(containerColor = accentRed.copy(alpha = 0.12f)),
      ) {
        // The invoice card gets its own request, note and busy states plus the snackbar, so its
        // progress survives outside this composable.
        SubscriptionInvoiceCardContent(scope, invoiceReqState, invoiceNoteState, invoiceBusyState, snackbar)
      }
    }
    Spacer(Modifier.height(14.dp))

    // Предложение улучшить текущий тариф с доплатой.
    val offer = upsellState.value
    if (offer != null) {
      ElevatedCard(Modifier.fillMaxWidth(),
        colors = CardDefaults.elevatedCardColors(containerColor = gold.copy(alpha = 0.12f)),
      ) {
        Row(Modifier.padding(14.dp), verticalAlignment = Alignment.Top) {
          Icon(Icons.Filled.TrendingUp, contentDescription = null, tint = gold)
          Spacer(Modifier.width(10.dp))
          Column(Modifier.weight(1f)) {
            Text("Улучшите «${offer.current_tariff_name}» → «${offer.tariff_name}»",
              fontSize = 14.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(4.dp))
            // Both prices are cut with toInt, not rounded: an extra_price of 149.9 is shown as 149
            // ₽. The adds list is joined with commas.
            Text("Добавятся: ${offer.adds.joinToString(", ")} — доплата всего " +
              "${offer.extra_price.toInt()} ₽ (вместо ${offer.price.toInt()} ₽ " +
              "за новый тариф отдельно).",
              color = MaterialTheme.colorScheme.outline,
              fontSize = 12.sp, lineHeight = 16.sp)
            Spacer(Modifier.height(8.dp))
            // The lambda is remembered with scope, context and offer as keys, so a new offer
            // rebuilds it with the new tariff_id. The captured states are read only when the
            // button is clicked.
            val onPay: () -> Unit = remember(scope, context, offer) {
              { pay(scope, busyTariffState, snackbar, context, offerState,
                promoCodeState, offer.tariff_id, 1) }
            }
            // Any non-zero busyTariffState disables the button, including a payment started for a
            // different tariff elsewhere on the screen.
            Button(onClick = onPay,
              // блокируем кнопку, пока идёт любая оплата
              enabled = busyTariffState.value == 0,
              colors = ButtonDefaults.buttonColors(containerColor = green),
            ) {
              // The label changes only when the running payment is for this offer's tariff. For
              // example, with busyTariffState at 3 and offer.tariff_id at 3 it shows "Оплата…". If
              // another tariff is busy, the button is disabled but still shows the price.
              Text(
                if (busyTariffState.value == offer.tariff_id) "Оплата…"
                else "Внести ${offer.extra_price.toInt()} ₽"
              )
            }
          }
        }
      }
      Spacer(Modifier.height(14.dp))
    }

    // Поле промокода показывается только когда оплата доступна.
    if (payEnabledState.value) {
      val promo = promoCodeState.value
      // The field's value comes from promoCodeState, and the remembered callback writes every edit
      // back into it, so the text and the state stay in step.
      OutlinedTextField(
        value = promo,
        onValueChange = remember { { v: String -> promoCodeState.value = v } },
        modifier = Modifier.fillMaxWidth(),
        label = { Text("Промокод") },
        singleLine = true,
      )
      Spacer(Modifier.height(14.dp))
    }

    // The heading and its spacer render in every state, whether or not there is a subscription, an
    // upsell offer or payment access.
    Text("Доступные тарифы", fontSize = 15.sp, fontWeight = FontWeight.Bold)
    Spacer(Modifier.height(8.dp))
}
