/*
 * Shows the client plans screen and routes its two actions outward.
 */
package online.solnevel.client

import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController
import online.solnevel.client.ui.ClientPlansScreen

@Composable
internal fun PlansContent(
    nav: NavHostController,
    openBooking: () -> Unit,
) {
    // Starting a workout with id 7 navigates to route workout/7.
    ClientPlansScreen(onStartWorkout = {id -> nav.navigate("workout/$id")}, onBookConsultation = openBooking)
}
