/*
 * Fills the row inside an upsell button. It shows a white spinner when busyTariff holds this
 * offer's tariff_id, and otherwise a star icon with a label. Since the check compares against a
 * single Int, a button whose tariff_id differs keeps its label even while another tariff is busy.
 */
package online.solnevel.client.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import online.solnevel.client.net.UpsellOffer

@Composable
internal fun RowScope.SubscriptionUpsellButtonContent(
	offer: UpsellOffer,
	busyTariff: MutableState<Int>
) {
	// A spinner replaces the label while this offer's tariff is being processed.
	if (busyTariff.value == offer.tariff_id) {
		CircularProgressIndicator(
			modifier = Modifier.size(18.dp),
			color = Color.White
		)
	} else {
		Icon(Icons.Filled.Star, contentDescription = null)
		// The 6dp spacer separates the icon from the label, which the RowScope receiver places
		// side by side.
		Spacer(Modifier.width(6.dp))
		Text("Улучшить тариф")
	}
}
