/*
 * Chooses what the group chat area shows: a skeleton while loading, an empty-state prompt when
 * there are no messages, and otherwise a lazy list of message items keyed by id.
 */
package online.solnevel.client.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import online.solnevel.client.net.GroupMessage

@Composable
internal fun GroupChatScreenBody(
    pad: PaddingValues,
    listState: LazyListState,
    loading: MutableState<Boolean>,
    messages: MutableState<List<GroupMessage>>,
    myId: MutableState<Int>,
    openPhoto: MutableState<String?>,
) {
    // Loading is checked first, so the skeleton shows while it is true even if messages are
    // already present.
    when {
        loading.value -> SkeletonList(Modifier.padding(pad))
        messages.value.isEmpty() -> Box(Modifier.fillMaxSize().padding(pad), contentAlignment = Alignment.Center) {
            EmptyState(
                emoji = "👋",
                title = "Пока тихо",
                text = "Напишите первое сообщение — его увидят все участники группы",
            )
        }
        else -> LazyColumn(
            Modifier.fillMaxSize().padding(pad),
            state = listState,
            contentPadding = PaddingValues(horizontal = 12.dp, vertical = 8.dp),
        ) {
            // Keying by id keeps item state and scroll position tied to each message when the list
            // changes; Compose requires unique keys, so duplicate ids would throw.
            itemsIndexed(messages.value, key = { _, m -> m.id }) { i, m ->
                GroupChatItem(i, m, messages.value, messages, myId, openPhoto)
            }
        }
    }
}
