package online.solnevel.client.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import online.solnevel.client.net.TariffRow
import kotlin.text.isNotBlank

@Composable
fun TariffCard(t: TariffRow, payEnabled: Boolean, busy: Boolean, onPay: (months: Int) -> Unit) {
    // Holds either 1 or t.quarter_months. It is not keyed on t, so the choice survives
    // recomposition with another tariff.
    var months by remember { mutableStateOf(1) }
    ElevatedCard(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(14.dp)) {
            Text(t.name, fontWeight = FontWeight.Bold, fontSize = 15.sp)
            if (t.description.isNotBlank()) {
                Spacer(Modifier.height(4.dp))
                Text(t.description, color = MaterialTheme.colorScheme.outline, fontSize = 12.sp)
            }
            Spacer(Modifier.height(8.dp))
            // The strike-through price appears only when it is strictly above the current price.
            if (t.old_price > t.price) {
                Text("${t.old_price.toInt()} ₽", color = MaterialTheme.colorScheme.outline, fontSize = 13.sp,
                    textDecoration = TextDecoration.LineThrough)
            }
            // Any value other than 1 bills price_quarter for the whole period, not a per-month
            // rate.
            val amount = if (months == 1) t.price else t.price_quarter
            val suffix = if (months == 1) "₽ / мес." else "₽ за ${t.quarter_months} мес."
            // toInt() cuts off any fraction rather than rounding.
            Text("${amount.toInt()} $suffix", color = Green, fontSize = 18.sp, fontWeight = FontWeight.ExtraBold)
            Spacer(Modifier.height(10.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                FilterChip(months == 1, onClick = { months = 1 }, label = { Text("1 месяц") })
                // If quarter_months is 1, both chips show as selected and the monthly price
                // applies.
                FilterChip(months == t.quarter_months, onClick = { months = t.quarter_months }, label = { Text("${t.quarter_months} мес.") })
            }
            Spacer(Modifier.height(10.dp))
            if (payEnabled) {
                // onPay gets the number of months chosen. busy disables the button, so repeat taps
                // are ignored while a link is pending.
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
