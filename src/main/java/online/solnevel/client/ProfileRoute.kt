package online.solnevel.client

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import online.solnevel.client.net.User
import online.solnevel.client.ui.ProfileScreen

/**
 * Destination body for the profile screen. The animation scope and back-stack entry go unused.
 */
class ProfileRoute(
    private val activity: MainActivity,
    private val user: User,
    private val onLogout: () -> Unit,
    private val nav: NavHostController,
) : @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit {
    @Composable
    override fun invoke(p1: AnimatedContentScope, p2: NavBackStackEntry) {
        // These route names must match destinations registered in the nav graph, or navigate
        // throws.
        ProfileScreen(activity, user, onLogout, {nav.navigate("subscription")}, {nav.navigate("legal")})
    }
}
