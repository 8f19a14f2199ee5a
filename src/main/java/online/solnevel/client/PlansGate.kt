package online.solnevel.client

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

class PlansGate(
    private val hasAccess: Boolean,
    private val openSub: () -> Unit,
    private val nav: NavHostController,
    private val openBooking: () -> Unit,
) : @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit {
    @Composable
    override fun invoke(p1: AnimatedContentScope, p2: NavBackStackEntry) {
        // Unlike the other gates, this passes null for back. "plans" is the key given to Gate with
        // hasAccess.
        Gate("plans", hasAccess, null, openSub, PlansContent(nav, openBooking))
    }
}
