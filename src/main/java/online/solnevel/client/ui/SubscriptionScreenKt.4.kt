package online.solnevel.client.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Key
import androidx.compose.material.icons.filled.Redeem
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import online.solnevel.client.net.GiftCode
import online.solnevel.client.net.TariffRow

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
            // When payment is off, the purchase list is hidden, but redeeming a code stays
            // available.
            if (payEnabled) {
                Spacer(Modifier.height(10.dp))
                tariffs.forEach { t ->
                    Row(
                        Modifier.fillMaxWidth().padding(vertical = 4.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // If price has a fractional part, toInt() drops it rather than rounding,
                        // so 299.9 is shown as 299 ₽.
                        Text("${t.name} — ${t.price.toInt()} ₽", Modifier.weight(1f), fontSize = 13.sp)
                        OutlinedButton(
                            onClick = { onBuyGift(t.id) },
                            enabled = busyTariffId == 0
                        ) {
                            // The spinner shows only on the row whose tariff is being bought. The
                            // other rows keep their label but stay disabled.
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
                Button(
                    onClick = onRedeem,
                    enabled = !redeemBusy && redeemCode.isNotBlank(),
                    colors = ButtonDefaults.buttonColors(containerColor = green)
                ) {
                    if (redeemBusy) CircularProgressIndicator(
                        Modifier.size(16.dp), color = androidx.compose.ui.graphics.Color.White, strokeWidth = 2.dp
                    ) else Text("Активировать")
                }
            }
            if (myGifts.isNotEmpty()) {
                Spacer(Modifier.height(14.dp))
                Text("Мои подарочные коды", fontWeight = FontWeight.SemiBold, fontSize = 13.sp)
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

internal fun copyToClipboard(context: Context, text: String) {
    val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    // Every copy gets the same clip label, whatever the text is.
    cm.setPrimaryClip(ClipData.newPlainText("Реферальная ссылка", text))
}
