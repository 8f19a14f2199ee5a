/*
 * Shows the group chat for the route's id and title; closing it pops the back stack once.
 */
package online.solnevel.client

import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import online.solnevel.client.ui.GroupChatScreen

// Group chat; route arguments: id + title (with a default title).
@Composable
internal fun GroupChatRoute(
    e: NavBackStackEntry,
    nav: NavHostController,
) {
    // A missing or non-numeric id, such as "abc", becomes 0.
    val id = e.arguments?.getString("id")?.toIntOrNull() ?: 0
    val title = e.arguments?.getString("title") ?: "Группа"
    GroupChatScreen(id, title) { nav.popBackStack() }
}
