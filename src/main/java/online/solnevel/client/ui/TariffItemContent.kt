/*
 * Renders one tariff entry of a lazy list as a card followed by spacing. The object is built once
 * from shared state holders and then invoked once per index. Each call reads payEnabled and
 * busyTariff to show whether paying is allowed and whether this tariff is the one in progress.
 */
package online.solnevel.client.ui

import android.content.Context
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import online.solnevel.client.net.TariffRow

internal class TariffItemContent(
    private val items: List<TariffRow>,
    private val scope: CoroutineScope,
    private val context: Context,
    private val payEnabled: MutableState<Boolean>,
    private val busyTariff: MutableState<Int>,
    private val snackbar: SnackbarHostState,
    private val offer: MutableState<PendingOffer?>,
    private val promoCode: MutableState<String>,
) {
    @Composable
    operator fun invoke(
        itemScope: LazyItemScope,
        index: Int,
    ) {
        val t = items[index]
        val enabled = payEnabled.value
        // Only the tariff whose id equals busyTariff shows as busy.
        val busy = busyTariff.value == t.id

        // Kept while scope, context and tariff stay equal, so recompositions reuse the same click
        // handler.
        val onPay = remember(scope, context, t) {
            { months: Int ->
                pay(scope, busyTariff, snackbar, context, offer, promoCode, t.id, months)
            }
        }
        
        TariffCard(t, enabled, busy, onPay)
        Spacer(Modifier.height(10.dp))
    }
}
