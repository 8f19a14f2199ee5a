/*
 * Reads the thread id and name from the route and shows that thread; closing pops the back stack.
 */
package online.solnevel.client

import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import online.solnevel.client.ui.ChatThreadScreen

// Thread chat; route arguments: id + name.
@Composable
internal fun ChatThreadRoute(
    e: NavBackStackEntry,
    nav: NavHostController,
) {
    // A missing or non-numeric id becomes 0.
    val id = e.arguments?.getString("id")?.toIntOrNull() ?: 0
    val name = e.arguments?.getString("name") ?: ""
    ChatThreadScreen(id, name) { nav.popBackStack() }
}
