/*
 * Draws a small bold white badge with a tariff's quarterly discount, so a stored value of 15
 * becomes "−15%".
 */
package online.solnevel.client.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import online.solnevel.client.net.TariffRow

/**
 * Badge with the quarterly discount percentage of a tariff.
 */
private class TariffPriceLabel(private val t: TariffRow) {
    @Composable
    operator fun invoke() {
        // Uses a true minus sign rather than a hyphen, and shows the percentage exactly as stored.
        Text(text = "−${t.quarter_discount_pct}%",
      modifier = Modifier.padding(horizontal = 6.dp, vertical = 1.dp),
      color = Color.White, fontSize = 10.sp, fontWeight = FontWeight.Bold)
    }

}
