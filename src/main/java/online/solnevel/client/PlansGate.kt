/*
 * Wraps PlansContent in Gate under the plans key.
 */
package online.solnevel.client

import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController

@Composable
internal fun PlansGate(
    hasAccess: Boolean,
    openSub: () -> Unit,
    nav: NavHostController,
    openBooking: () -> Unit,
) {
    // Back is null here because this gate takes no back callback.
    Gate("plans", hasAccess, null, openSub) { PlansContent(nav, openBooking) }
}
