/*
 * Draws one row of the message list: a day separator when this message starts a new day, then its
 * bubble and a 6 dp gap. The message comes from items, while the previous day key is read from
 * messages.
 */
package online.solnevel.client.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import online.solnevel.client.net.ChatMessage

internal class ChatThreadItemContent(
    private val items: List<ChatMessage>,
    private val messages: MutableState<List<ChatMessage>>,
    private val myId: MutableState<Int?>,
    private val openPhoto: MutableState<String?>,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val msg = items[index]
        // At index 0 the previous key is an empty string, while later rows compare with the day
        // key of the message before them.
        val prev =
            if (index == 0) "" else chatDayKey(messages.value[index - 1].created_at)
        if (chatDayKey(msg.created_at) != prev) ChatDaySeparator(chatDayLabel(msg.created_at))
        // A message is drawn as mine when its sender_id equals myId. While myId is null, that
        // happens only for a message whose sender_id is also null.
        val isMine = msg.sender_id == myId.value
        // remember keeps one opener per row across recompositions, so MessageBubble gets the same
        // callback object each time.
        val openRef = remember { ChatThreadPhotoOpener(openPhoto) }
        MessageBubble(msg, mine = isMine, openPhoto = openRef)
        Spacer(Modifier.height(6.dp))
    }
}
