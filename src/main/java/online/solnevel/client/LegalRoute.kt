/*
 * Shows the legal screen; its back action pops the navigation back stack.
 */
package online.solnevel.client

import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController
import online.solnevel.client.ui.LegalScreen

@Composable
internal fun LegalRoute(
    nav: NavHostController,
) {
    LegalScreen(onBack = {nav.popBackStack()})
}
