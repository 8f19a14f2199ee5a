package online.solnevel.client.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Group
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import online.solnevel.client.net.ReferralInfo

/**
 * A null referral is treated as a failed load rather than as having no referral programme.
 */
@Composable
internal fun ReferralCard(referral: ReferralInfo?) {
    // Read here during composition because LocalContext.current is a composable read and cannot be
    // called inside the onClick lambda.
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
            if (referral == null) {
                Spacer(Modifier.height(8.dp))
                Text(
                    "Не удалось загрузить",
                    color = MaterialTheme.colorScheme.outline,
                    fontSize = 12.sp,
                )
                // The labelled return leaves only the Column's content lambda, so a null referral
                // shows the header and the fallback line and skips the discount text, code chip,
                // copy button and count.
                return@Column
            }
            Spacer(Modifier.height(8.dp))
            // The percentages are inserted as stored with a literal % appended, so
            // referee_discount_pct = 10 shows as "10%".
            Text(
                "Друг получит скидку ${referral.referee_discount_pct}% " +
                    "на первую оплату, а вы — промокод на ${referral.referrer_reward_pct}% " +
                    "после его первой оплаты.",
                color = MaterialTheme.colorScheme.outline,
                fontSize = 12.sp,
                lineHeight = 16.sp,
            )
            Spacer(Modifier.height(10.dp))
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
                // The button copies the full share link built above, not the bare code shown in
                // the chip beside it.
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
