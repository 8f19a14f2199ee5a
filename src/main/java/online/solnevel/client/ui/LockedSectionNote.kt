/*
 * Shows a fixed notice containing the date of the invoice request that submitInvoiceRequest stored
 * in the shared state.
 */
package online.solnevel.client.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

import online.solnevel.client.net.InvoiceRequestRow

/** Shown once an invoice request has been sent. */
@Composable
internal fun LockedSectionNote(request: MutableState<InvoiceRequestRow?>) {
    // A caller must show this only once the state holds a row, because a null value throws here.
    val row = request.value!!
    Text(
        "Заявка на счёт отправлена ${formatDate(row.created_at)}. " +
            "Специалист пришлёт реквизиты, после оплаты разделы откроются сами.",
        style = MaterialTheme.typography.bodyMedium,
        modifier = Modifier.padding(Spacing.lg),
    )
}
