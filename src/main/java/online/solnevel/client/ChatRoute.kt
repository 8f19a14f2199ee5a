package online.solnevel.client

import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController

// Chat list behind the subscription gate (no back action).
@Composable
internal fun ChatRoute(
    hasAccess: Boolean,
    openSub: () -> Unit,
    nav: NavHostController,
) {
    // Unlike BookingRoute, null goes in for back; nav reaches only the body.
    Gate("chat", hasAccess, null, openSub) {
        ChatListRouteBody(nav)
    }
}
