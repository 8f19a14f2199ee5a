package online.solnevel.client

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import online.solnevel.client.ui.LegalScreen

/**
 * Destination body for the legal screen. Nothing is read from the back-stack entry.
 */
class LegalRoute(
    private val nav: NavHostController,
) : @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit {
    @Composable
    override fun invoke(p1: AnimatedContentScope, p2: NavBackStackEntry) {
        // Back pops this entry instead of navigating to a fixed route.
        LegalScreen(onBack = {nav.popBackStack()})
    }
}
