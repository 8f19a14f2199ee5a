package online.solnevel.client.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AssistChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.core.content.ContextCompat
import androidx.compose.ui.platform.LocalContext
import coil.compose.AsyncImage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import online.solnevel.client.chat.ChatSocket
import online.solnevel.client.net.Api
import online.solnevel.client.net.ChatMessage

/** Диалог со специалистом: история, текст, быстрые ответы, фото и живые обновления по сокету. */
@Composable
fun ChatThreadScreen(otherId: Int, name: String, onBack: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val messages = remember { mutableStateOf(emptyList<ChatMessage>()) }
    val myId = remember { mutableStateOf<Int?>(null) }
    val openPhoto = remember { mutableStateOf<String?>(null) }
    val input = remember { mutableStateOf("") }
    val showPhotoSheet = remember { mutableStateOf(false) }
    val sendingPhoto = remember { mutableStateOf(false) }
    val snackbar = remember { SnackbarHostState() }
    val listState = rememberLazyListState()
    // Messages from the socket come on OkHttp's thread and are added on the main thread.
    val socket = remember(otherId) {
        ChatSocket(otherId) { m -> ContextCompat.getMainExecutor(context).execute { addMessage(messages, m) } }
    }
    DisposableEffect(socket) { ChatSocketDisposable(socket) }
    LaunchedEffect(otherId) {
        runCatching { Api.chat(otherId) }.onSuccess { h ->
            myId.value = h.my_id
            messages.value = (messages.value + h.messages).distinctBy { it.id }.sortedBy { it.id }
        }
    }
    LaunchedEffect(messages.value.size) { if (messages.value.isNotEmpty()) listState.scrollToItem(messages.value.size - 1) }

    Scaffold(
        topBar = { ScreenTopBar(name, onBack) },
        bottomBar = { ChatThreadInputBar(socket, scope, otherId, showPhotoSheet, sendingPhoto, input, messages)() },
        snackbarHost = { SnackbarHost(snackbar) },
    ) { pad -> ChatThreadScreenContent(messages, listState, socket, scope, otherId, myId, openPhoto)(pad) }

    if (showPhotoSheet.value) PhotoSourceSheet(onDismiss = { showPhotoSheet.value = false }) { photo ->
        showPhotoSheet.value = false
        sendingPhoto.value = true
        scope.launch {
            sendPhotoAttachment({ sendingPhoto.value = it }, otherId, photo, { addMessage(messages, it) },
                { scope.launch { snackbar.showSnackbar(it) } })
        }
    }
    openPhoto.value?.let { url ->
        Dialog(onDismissRequest = { openPhoto.value = null }) {
            AsyncImage(url, null, Modifier.fillMaxWidth().clickable { openPhoto.value = null })
        }
    }
}

/** Adds a message once: the socket may bring one that the send already added. */
private fun addMessage(messages: MutableState<List<ChatMessage>>, m: ChatMessage) {
    if (messages.value.none { it.id == m.id }) messages.value = messages.value + m
}

/** Sends a text through the cabinet; the socket brings the other side's messages. */
internal fun sendText(socket: ChatSocket, scope: CoroutineScope, otherId: Int, messages: MutableState<List<ChatMessage>>, text: String) {
    scope.launch { runCatching { Api.sendMessage(otherId, text) }.onSuccess { addMessage(messages, it) } }
}

/** The input bar's send: the typed text goes out and the field is cleared. */
internal fun chatThreadSend(input: MutableState<String>, socket: ChatSocket, scope: CoroutineScope, otherId: Int, messages: MutableState<List<ChatMessage>>) {
    val text = input.value.trim()
    if (text.isEmpty()) return
    input.value = ""
    sendText(socket, scope, otherId, messages, text)
}

@Composable
internal fun LazyItemScope.ChatThreadItem(
    index: Int, msg: ChatMessage, messages: List<ChatMessage>, messagesState: MutableState<List<ChatMessage>>,
    myId: MutableState<Int?>, openPhoto: MutableState<String?>,
) = ChatThreadItemContent(messages, messagesState, myId, openPhoto)(this, index)

@Composable
internal fun MessageBubble(msg: ChatMessage, mine: Boolean, openPhoto: (String) -> Unit) =
    ChatBubble(mine, msg.content, msg.file_path, msg.created_at, openPhoto)

/** A chat bubble, shared by 1:1 and group chats: sender (when given), photo, text and time. */
@Composable
internal fun ChatBubble(
    mine: Boolean, content: String, filePath: String?, createdAt: String, openPhoto: (String) -> Unit,
    modifier: Modifier = Modifier, senderName: String = "",
) {
    Box(modifier.fillMaxWidth(), contentAlignment = if (mine) Alignment.CenterEnd else Alignment.CenterStart) {
        Column(Modifier.widthIn(max = 300.dp)
            .background(if (mine) green.copy(alpha = 0.18f) else MaterialTheme.colorScheme.surfaceVariant, RoundedCornerShape(14.dp))
            .padding(10.dp)) {
            if (senderName.isNotBlank()) Text(senderName, fontSize = 12.sp, fontWeight = FontWeight.Bold, color = coralDark)
            filePath?.let { path ->
                val url = Api.fileUrl(path)
                AsyncImage(url, "Фото", Modifier.widthIn(max = 260.dp).clickable { openPhoto(url) })
            }
            if (content.isNotBlank()) Text(content)
            Text(createdAt.drop(11).take(5), fontSize = 11.sp, color = MaterialTheme.colorScheme.outline)
        }
    }
}

@Composable
internal fun ChatEmergencyNote() {
    MutedText("Чат не для экстренной помощи: при угрозе здоровью звоните 112.", Modifier.padding(horizontal = 12.dp, vertical = 6.dp))
}

private val QUICK_REPLIES = listOf("Спасибо!", "Хорошо, поняла", "Есть вопрос")

@Composable
internal fun QuickReplyRow(onSend: (String) -> Unit) {
    Row(Modifier.padding(horizontal = 12.dp, vertical = 4.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        QUICK_REPLIES.forEach { r -> AssistChip(onClick = { onSend(r) }, label = { with(QuickReplyLabel(r)) { Content() } }) }
    }
}
