package online.solnevel.client

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry

class GymDatesGate(
    private val hasAccess: Boolean,
    private val back: () -> Unit,
    private val openSub: () -> Unit,
) : @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit {
    @Composable
    override fun invoke(p1: AnimatedContentScope, p2: NavBackStackEntry) {
        // The same back callback goes both to Gate and to the wrapped screen.
        Gate("gym-dates", hasAccess, back, openSub, GymDatesContent(back))
    }
}
