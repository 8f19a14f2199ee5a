/*
 * Provides two Compose UI pieces for a subscription client. GiftCard lists existing gift codes
 * with a status line and, once payment is enabled, offers a tariff picker and a friend-code field
 * that feed a create button. MedicalOfferDialog is a confirmation dialog for a tariff that needs a
 * medical prescription. Its accept action stays locked until the user ticks a checkbox, and it can
 * open each required document in the browser.
 */
package online.solnevel.client.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import online.solnevel.client.net.CheckoutInfo
import online.solnevel.client.net.GiftCode
import online.solnevel.client.net.TariffRow

/**
 * GiftCard keeps no state of its own. The caller owns selectedTariffId and code and must pass the
 * values reported through onTariffChange and onCodeChange back in, or the picker and the text
 * field will not change.
 */
@Composable
fun GiftCard(
    codes: List<GiftCode>,
    payEnabled: Boolean,
    tariffs: List<TariffRow>,
    selectedTariffId: Int,
    code: String,
    busy: Boolean,
    onTariffChange: (Int) -> Unit,
    onCodeChange: (String) -> Unit,
    onGenerate: () -> Unit,
) {
    Card(modifier = Modifier.fillMaxWidth(), elevation = CardDefaults.cardElevation(2.dp)) {
        Column(modifier = Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("Подарить подписку", style = MaterialTheme.typography.titleMedium)
            Text(
                "Создайте код для друга. Активация начнётся с даты активации, не срока создания.",
                style = MaterialTheme.typography.bodyMedium,
            )
            // Status checks run in order, so redeemedByMe wins even when active is also true. The
            // comparisons use == true, so a null is treated as false. For example,
            // redeemedByMe=null with active=null shows "просрочено или использовано".
            codes.forEach { item ->
                val status = if (item.redeemedByMe == true) {
                    "активировано владельцем"
                } else if (item.active == true) {
                    // The day count is added only when the server sends it. For example, 3 gives "
                    // · истекает через 3 дн.", and null gives an empty suffix.
                    val days = item.daysBeforeExpiry?.let { " · истекает через $it дн." } ?: ""
                    "не активировано$days"
                } else {
                    "просрочено или использовано"
                }
                Text("${item.code}: $status", style = MaterialTheme.typography.bodyMedium)
            }
            // When payment is off, the picker and field are hidden, but the button below is still
            // drawn, disabled, and the hint at the end explains why.
            if (payEnabled) {
                SelectTariffsDropdownMenu(
                    tariffs = tariffs,
                    selectedId = selectedTariffId,
                    onSelected = onTariffChange,
                )
                OutlinedTextField(
                    value = code,
                    onValueChange = onCodeChange,
                    label = { Text("Код друга") },
                    modifier = Modifier.fillMaxWidth(),
                    singleLine = true,
                )
            }
            // All four conditions must hold to enable the button. For example, a selectedTariffId
            // of 0 or a code of "  " keeps it disabled, and busy=true also blocks a repeated tap.
            OutlinedButton(
                modifier = Modifier.fillMaxWidth(),
                enabled = payEnabled && !busy && selectedTariffId > 0 && code.isNotBlank(),
                onClick = onGenerate,
            ) { Text("Создать подарок") }
            if (!payEnabled) {
                Text("Подарочные коды появятся после включения оплаты.", style = MaterialTheme.typography.bodyMedium)
            }
        }
    }
}

/**
 * The dialog shows the tariff name and required documents from info. onAccept fires from the
 * confirm button, which is enabled only while confirmed is true.
 */
@Composable
private fun MedicalOfferDialog(
    info: CheckoutInfo,
    onDismiss: () -> Unit,
    onAccept: () -> Unit,
) {
    val context = LocalContext.current
    // The remember call keeps the tick across recompositions, but it starts as false again
    // whenever the dialog leaves composition and is shown again.
    var confirmed by remember { mutableStateOf(false) }

    // Opens a site-relative path in the browser.
    fun open(path: String) {
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://service.example$path")))
    }

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Медицинское подтверждение") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(
                    "На «${info.tariffName}» требуется подтверждение медицинского назначения CGM.",
                    style = MaterialTheme.typography.bodyMedium,
                )
                // The text body prints each document's url exactly as received, while the buttons
                // in the dismiss row pass that same value through open.
                info.requiredDocuments.forEach { doc ->
                    Text("• ${doc.title}: ${doc.url}", style = MaterialTheme.typography.bodyMedium)
                }
                Row {
                    Checkbox(checked = confirmed, onCheckedChange = { confirmed = it })
                    Text("Я подтверждаю медицинское назначение", style = MaterialTheme.typography.bodyMedium)
                }
            }
        },
        confirmButton = {
            OutlinedButton(onClick = onAccept, enabled = confirmed) { Text("Я подтверждаю медицинское назначение") }
        },
        dismissButton = {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The dismiss slot holds one TextButton per required document followed by Cancel,
                // so a long document list widens this row.
                info.requiredDocuments.forEach { doc ->
                    TextButton(onClick = { open(doc.url) }) { Text(doc.title) }
                }
                TextButton(onClick = onDismiss) { Text("Отмена") }
            }
        },
    )
}
