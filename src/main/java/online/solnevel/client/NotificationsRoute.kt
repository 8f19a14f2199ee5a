package online.solnevel.client

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import online.solnevel.client.ui.NotificationsScreen

// Notification feed; its callback clears the unread badge.
@Composable
internal fun NotificationsRoute(
    unreadNotifs: MutableState<Int>,
) {
    // Writing shared MutableState makes every reader of the unread count recompose.
    NotificationsScreen { unreadNotifs.value = 0 }
}
