/*
 * Renders one chat thread: a placeholder when there are no messages, otherwise the message list
 * with quick replies below it. The caller owns every state holder and passes it through the
 * constructor: messages, scroll position, own id and the open-photo slot. Each item also receives
 * the messages state and openPhoto. Quick replies go through sendText, which gets the same
 * messages state as the list.
 */
package online.solnevel.client.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import kotlinx.coroutines.CoroutineScope

import online.solnevel.client.chat.ChatSocket
import online.solnevel.client.net.ChatMessage
import androidx.compose.foundation.layout.Box

class ChatThreadScreenContent(
    private val messages: MutableState<List<ChatMessage>>,
    private val listState: LazyListState,
    private val socket: ChatSocket,
    private val scope: CoroutineScope,
    private val otherId: Int,
    private val myId: MutableState<Int?>,
    private val openPhoto: MutableState<String?>,
) {
    @Composable
    operator fun invoke(pad: PaddingValues) {
        // An empty list returns early after the note and a centred prompt, so last() further down
        // never runs on an empty list.
        if (messages.value.isEmpty()) {
            Column(Modifier.fillMaxSize().padding(pad), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                ChatEmergencyNote()
                Box(
                    Modifier.fillMaxSize(),
                    contentAlignment = Alignment.Center,
                ) {
                    Text("Начните диалог!", color = MaterialTheme.colorScheme.outline)
                }
            }
            return
        }
        Column(Modifier.fillMaxSize().padding(pad), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            ChatEmergencyNote()
            // weight(1f) gives the list only the height left over in the Column, so the quick
            // reply row below it stays on screen.
            LazyColumn(
                modifier = Modifier.weight(1f),
                state = listState,
                contentPadding = PaddingValues(horizontal = 12.dp, vertical = 8.dp),
            ) {
                // Keys are message ids, so items keep their identity when messages are inserted or
                // removed; duplicate ids make LazyColumn throw.
                itemsIndexed(messages.value, key = { _, m -> m.id }) { index, msg ->
                    ChatThreadItem(
                        index = index,
                        msg = msg,
                        messages = messages.value,
                        messagesState = messages,
                        myId = myId,
                        openPhoto = openPhoto,
                    )
                }
            }
            // Quick replies are offered only when the last message came from the other side.
            val last = messages.value.last()
            // While myId is still null, a message with a non-null sender_id passes this test, so
            // quick replies are shown.
            if (last.sender_id != myId.value) {
                // Remembered per socket, scope and otherId, so QuickReplyRow gets a stable lambda
                // across recompositions. messages is not a key because the lambda reads the same
                // state object each time.
                val sendQuick = remember(socket, scope, otherId) {
                    { text: String ->
                        sendText(socket, scope, otherId, messages, text)
                    }
                }
                QuickReplyRow(onSend = sendQuick)
            }
        }
    }
}
