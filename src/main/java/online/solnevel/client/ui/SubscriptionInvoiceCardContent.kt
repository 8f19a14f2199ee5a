/*
 * Shows a card for an unpaid tariff: a header, a short explanation, and then either a confirmation
 * line or a comment field with a button that requests an invoice. The caller owns all state as
 * MutableState holders. The card reads invoiceReq to choose which branch to show, writes
 * invoiceNote on each keystroke, and reads invoiceBusy to disable the button and swap its label
 * for a spinner. The click hands scope, snackbar and all three states to sendInvoiceRequest, so
 * any value that call writes back into them recomposes this card.
 */
package online.solnevel.client.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CreditCard
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import online.solnevel.client.net.InvoiceRequestRow

/**
 * The ColumnScope receiver means this can only be called inside a Column, where it adds its own
 * padded inner Column.
 */
@Composable
internal fun ColumnScope.SubscriptionInvoiceCardContent(
	scope: CoroutineScope,
	invoiceReq: MutableState<InvoiceRequestRow?>,
	invoiceNote: MutableState<String>,
	invoiceBusy: MutableState<Boolean>,
	snackbar: SnackbarHostState
) {
	Column(
		modifier = Modifier.padding(16.dp),
		verticalArrangement = Arrangement.Top,
		horizontalAlignment = Alignment.Start
	) {
		Row(verticalAlignment = Alignment.CenterVertically) {
			// The icon has a null contentDescription, so screen readers skip it and only the bold
			// title is read.
			Icon(imageVector = Icons.Filled.CreditCard, contentDescription = null, tint = accentRed)
			Spacer(Modifier.width(10.dp))
			Text("Тариф не оплачен", fontSize = 15.sp, fontWeight = FontWeight.Bold)
		}

		Spacer(Modifier.height(6.dp))

		Text(
			text = "Без оплаты недоступны тренировки, питание, шаги, чат и записи. Выберите тариф ниже или запросите счёт — свяжемся и оформим оплату вручную.",
			color = MaterialTheme.colorScheme.outline,
			fontSize = 12.sp,
			lineHeight = 16.sp
		)

		Spacer(Modifier.height(12.dp))

		// Once an invoice request exists, its status replaces the request form.
		if (invoiceReq.value != null) {
			Row(verticalAlignment = Alignment.CenterVertically) {
				Icon(
					imageVector = Icons.Filled.Star,
					contentDescription = null,
					modifier = Modifier.size(16.dp),
					tint = green
				)
				Spacer(Modifier.width(6.dp))
				Text("Заявка на счёт отправлена, ожидайте связи.", fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
			}
		} else {
			// The field is controlled: its text comes from invoiceNote, and every edit writes back
			// to it, so the typed comment lasts as long as the caller keeps that state.
			OutlinedTextField(
				value = invoiceNote.value,
				onValueChange = { invoiceNote.value = it },
				modifier = Modifier.fillMaxWidth(),
				label = { Text("Комментарий") },
				placeholder = { Text("Например, удобное время для связи") }
			)

			Spacer(Modifier.height(8.dp))

			// While invoiceBusy is true the button is disabled, which blocks further clicks until
			// the pending request clears the flag.
			Button(
				onClick = { sendInvoiceRequest(scope, invoiceBusy, snackbar, invoiceNote, invoiceReq) },
				enabled = !invoiceBusy.value,
				colors = ButtonDefaults.buttonColors(containerColor = accentRed)
			) {
				SubscriptionInvoiceButtonContent(invoiceBusy)
			}
		}
	}
}

/** Invoice button content: a spinner while the request is sent, else its label. */
@Composable
internal fun RowScope.SubscriptionInvoiceButtonContent(busy: MutableState<Boolean>) {
	if (busy.value) CircularProgressIndicator(modifier = Modifier.size(18.dp), color = Color.White)
	else Text("Запросить счёт")
}
