package online.solnevel.client

import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController
import online.solnevel.client.ui.ClientPlansScreen

/**
 * Plain composable content rather than a destination, so PlansGate can hand it to Gate.
 */
class PlansContent(
    private val nav: NavHostController,
    private val openBooking: () -> Unit,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // The plan id is spliced into the route unescaped and must fit the workout destination.
        ClientPlansScreen(onOpen = {id -> nav.navigate("workout/$id")}, onBook = openBooking)
    }
}
