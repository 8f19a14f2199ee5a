/*
 * Wraps the booking body in the subscription gate, forwarding back, subscription and navigation
 * handles.
 */
package online.solnevel.client

import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController

// Booking screen, shown behind the subscription gate.
@Composable
internal fun BookingRoute(
    hasAccess: Boolean,
    back: () -> Unit,
    openSub: () -> Unit,
    nav: NavHostController,
) {
    // Unlike the appointments gate, a back action is passed.
    Gate("booking", hasAccess, back, openSub) {
        BookingRouteBody(back, openSub, nav)
    }
}
