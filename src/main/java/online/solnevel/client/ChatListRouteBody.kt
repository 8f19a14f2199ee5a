package online.solnevel.client

import android.net.Uri
import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController
import online.solnevel.client.ui.ChatListScreen

// Open the full-screen thread chat or the group chat.
@Composable
internal fun ChatListRouteBody(
    nav: NavHostController,
) {
    // Id 7 with name Anna builds "thread/7?name=Anna"; groups use "group/7?title=...". The name is
    // encoded, so a "&", "?" or "/" in it stays part of the argument.
    ChatListScreen({ id, name -> nav.navigate("thread/$id?name=${Uri.encode(name)}") },
                   { id, title -> nav.navigate("group/$id?title=${Uri.encode(title)}") })
}
