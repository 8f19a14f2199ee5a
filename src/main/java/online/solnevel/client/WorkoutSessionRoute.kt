package online.solnevel.client

import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import online.solnevel.client.ui.WorkoutSessionScreen

// Workout session; "id" comes from the route, 0 when missing or not a number.
@Composable
internal fun WorkoutSessionRoute(
    e: NavBackStackEntry,
    nav: NavHostController,
) {
    val id = e.arguments?.getString("id")?.toIntOrNull() ?: 0
    // The finish callback pops only this entry, returning to whichever screen opened the session.
    WorkoutSessionScreen(id) { nav.popBackStack() }
}
