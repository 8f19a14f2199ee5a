package online.solnevel.client.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale
import online.solnevel.client.net.CheckoutInfo

/**
 * Tapping outside and "Отмена" both go to onDismiss. onAccept fires only from the confirm button,
 * which stays disabled until the box is ticked.
 */
@Composable
internal fun MedicalOfferDialog(
    info: CheckoutInfo,
    onDismiss: () -> Unit,
    onAccept: () -> Unit,
) {
    // Без исполнителя диалог не показывается; оплатить можно только после явного согласия.
    val ex = info.executor ?: return
    // Read here because onClick lambdas are not composable and cannot read LocalContext
    // themselves.
    val context = LocalContext.current
    // Agreement resets whenever the dialog leaves composition, so each opening starts unticked and
    // the pay button starts disabled.
    var agreed by remember { mutableStateOf(false) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Медицинские услуги") },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                // Grouping comes from the default locale, so only a comma separator is swapped for
                // a space: 12500.0 renders as "12,500" under an English locale and is shown as "12
                // 500". Fractions are rounded away.
                Text("В тариф входят медицинские услуги врача на ${"%,.0f".format(info.amount_medical).replace(',', ' ')} ₽. Их оказывает врач по своей лицензии и по договору с вами; площадка принимает оплату как его агент.", fontSize = 14.sp)
                Spacer(Modifier.height(10.dp))
                // Blank INN and address show a dash so every label keeps a value under it. The
                // registry note is appended to the licence only when a check date is present.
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
                    TextButton(onClick = { openExternal(context, ex.offer_url) }, contentPadding = androidx.compose.foundation.layout.PaddingValues(horizontal = 0.dp)) { Text("Оферта врача") }
                    Spacer(Modifier.width(12.dp))
                    TextButton(onClick = { openExternal(context, "/executor/${ex.doctor_id}") }, contentPadding = androidx.compose.foundation.layout.PaddingValues(horizontal = 0.dp)) { Text("Профиль врача") }
                    Spacer(Modifier.width(12.dp))
                    TextButton(onClick = { openExternal(context, "/terms") }, contentPadding = androidx.compose.foundation.layout.PaddingValues(horizontal = 0.dp)) { Text("Условия agency-сервиса") }
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(checked = agreed, onCheckedChange = { agreed = it })
                    Text("Принимаю договор на оказание платных медицинских услуг и пользовательское соглашение", fontSize = 13.sp)
                }
            }
        },
        confirmButton = { Button(enabled = agreed, onClick = onAccept) { Text("Принимаю и плачу") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Отмена") } },
    )
}
