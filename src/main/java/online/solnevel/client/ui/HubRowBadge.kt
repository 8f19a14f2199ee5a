/*
 * Renders the given badge text as small bold text in the coral color, padded slightly on each
 * side.
 */
package online.solnevel.client.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Small bold status badge shown in a hub row. */
@Composable
internal fun HubRowBadge(badge: String) {
    // The padding sits inside the text's own bounds, so the badge is 16dp wider and 6dp taller
    // than its text.
    Text(
        text = badge,
        color = coralDark,
        fontSize = 11.sp,
        fontWeight = FontWeight.Bold,
        modifier = Modifier.padding(horizontal = 8.dp, vertical = 3.dp),
    )
}
