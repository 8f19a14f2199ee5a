/*
 * Shows the profile screen for the given activity and user.
 */
package online.solnevel.client

import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController
import online.solnevel.client.net.User
import online.solnevel.client.ui.ProfileScreen

/**
 * Destination body for the profile screen.
 */
@Composable
internal fun ProfileRoute(
    activity: MainActivity,
    user: User,
    onLogout: () -> Unit,
    nav: NavHostController,
) {
    // The lambdas are passed by position: the fourth navigates to subscription and the fifth to
    // legal, so swapping them swaps the routes.
    ProfileScreen(activity, user, onLogout, {nav.navigate("subscription")}, {nav.navigate("legal")})
}
