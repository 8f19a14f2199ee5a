package online.solnevel.client

import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController
import online.solnevel.client.ui.BookingScreen

// onBooked: open the chat, and pop the stack back TO dashboard —
// so "back" from chat doesn't land on the booking picker.
@Composable
internal fun BookingRouteBody(
    back: () -> Unit,
    openSub: () -> Unit,
    nav: NavHostController,
) {
    BookingScreen(back, openSub) {
        nav.navigate("chat") {
            // Without inclusive, dashboard itself stays; launchSingleTop stops a second chat
            // stacking on an existing one.
            popUpTo("dashboard")
            launchSingleTop = true
        }
    }
}
