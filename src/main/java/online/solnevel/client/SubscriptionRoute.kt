package online.solnevel.client

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import online.solnevel.client.ui.SubscriptionScreen

/**
 * Destination opened from the profile screen. Back pops it rather than navigating to a fixed
 * route.
 */
class SubscriptionRoute(
    private val nav: NavHostController,
) : @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit {
    @Composable
    override fun invoke(p1: AnimatedContentScope, p2: NavBackStackEntry) {
        SubscriptionScreen(onBack = {nav.popBackStack()})
    }
}
