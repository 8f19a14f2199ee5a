/*
 * Shows the subscription screen; its back action pops the current destination off the navigation
 * back stack.
 */
package online.solnevel.client

import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController
import online.solnevel.client.ui.SubscriptionScreen

@Composable
internal fun SubscriptionRoute(
    nav: NavHostController,
) {
    SubscriptionScreen(onBack = {nav.popBackStack()})
}
