package online.solnevel.client.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Group
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import coil.compose.AsyncImage
import java.time.LocalDate
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import online.solnevel.client.net.Api
import online.solnevel.client.net.ChatGroup
import online.solnevel.client.net.ClientRow
import online.solnevel.client.net.GroupMember
import online.solnevel.client.net.GroupMessage

/** Чаты: личные диалоги со специалистами и группы. */
@Composable
fun ChatListScreen(onOpenThread: (Int, String) -> Unit, onOpenGroup: (Int, String) -> Unit) {
    var specialists by remember { mutableStateOf<List<ClientRow>?>(null) }
    var groups by remember { mutableStateOf(emptyList<ChatGroup>()) }
    LaunchedEffect(Unit) {
        specialists = runCatching { Api.clients() }.getOrDefault(emptyList())
        groups = runCatching { Api.chatGroups() }.getOrDefault(emptyList())
    }
    Scaffold(topBar = { MTopBar("Чат") }) { pad ->
        val list = specialists ?: run { SkeletonList(Modifier.padding(pad)); return@Scaffold }
        LazyColumn(Modifier.fillMaxSize().padding(pad), contentPadding = PaddingValues(Spacing.lg),
            verticalArrangement = Arrangement.spacedBy(Spacing.sm)) {
            if (list.isNotEmpty()) item { BlockTitle("Специалисты") }
            items(list) { s ->
                HubRow(if (s.specialist_type == "doctor") "🩺" else "🏋️", s.full_name,
                    if (s.specialist_type == "doctor") "Врач" else "Тренер", { onOpenThread(s.id, s.full_name) })
            }
            if (groups.isNotEmpty()) item { BlockTitle("Группы") }
            items(groups) { g -> HubRow("👥", g.title, "Участников: ${g.members_count}", { onOpenGroup(g.id, g.title) }) }
        }
    }
}

/** Групповой чат: сообщения (опрос новых раз в 5 с), текст и фото, участники. */
@Composable
fun GroupChatScreen(groupId: Int, title: String, onBack: () -> Unit) {
    val scope = rememberCoroutineScope()
    val loading = remember { mutableStateOf(true) }
    val messages = remember { mutableStateOf(emptyList<GroupMessage>()) }
    val myId = remember { mutableStateOf(0) }
    val openPhoto = remember { mutableStateOf<String?>(null) }
    val sendingPhoto = remember { mutableStateOf(false) }
    val snackbar = remember { SnackbarHostState() }
    val listState = rememberLazyListState()
    var text by remember { mutableStateOf("") }
    var members by remember { mutableStateOf<List<GroupMember>?>(null) }
    var picking by remember { mutableStateOf(false) }

    LaunchedEffect(groupId) {
        while (true) {
            runCatching { Api.groupMessages(groupId, messages.value.lastOrNull()?.id ?: 0) }.onSuccess { h ->
                myId.value = h.my_id
                val known = messages.value.map { it.id }.toSet()
                messages.value = messages.value + h.messages.filter { it.id !in known }
            }
            loading.value = false
            delay(5_000)
        }
    }
    LaunchedEffect(messages.value.size) { if (messages.value.isNotEmpty()) listState.scrollToItem(messages.value.size - 1) }

    Scaffold(
        topBar = {
            ScreenTopBar(title, onBack) {
                IconButton(onClick = { scope.launch { members = runCatching { Api.groupMembers(groupId) }.getOrDefault(emptyList()) } }) {
                    Icon(Icons.Filled.Group, "Участники")
                }
            }
        },
        snackbarHost = { SnackbarHost(snackbar) },
        bottomBar = {
            Row(Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = { picking = true }, enabled = !sendingPhoto.value) { Text("📷") }
                OutlinedTextField(text, { text = it }, Modifier.weight(1f), placeholder = { Text("Сообщение") }, shape = fieldShape)
                IconButton(onClick = {
                    val t = text.trim()
                    text = ""
                    scope.launch {
                        runCatching { Api.sendGroupMessage(groupId, t) }
                            .onSuccess { m -> if (messages.value.none { it.id == m.id }) messages.value = messages.value + m }
                            .onFailure { text = t; snackbar.showSnackbar(it.message ?: "Не удалось отправить") }
                    }
                }, enabled = text.isNotBlank()) { Icon(Icons.AutoMirrored.Filled.Send, "Отправить") }
            }
        },
    ) { pad -> GroupChatScreenBody(pad, listState, loading, messages, myId, openPhoto) }

    if (picking) PhotoSourceSheet(onDismiss = { picking = false }) { photo ->
        picking = false
        sendingPhoto.value = true
        scope.launch { sendPhoto(groupId, photo, messages, snackbar, sendingPhoto) }
    }
    members?.let { list ->
        AlertDialog(onDismissRequest = { members = null }, title = { Text("Участники") },
            text = { Column { list.forEach { Text(it.full_name + if (it.role.isNotBlank()) " · ${it.role}" else "") } } },
            confirmButton = { TextButton(onClick = { members = null }) { Text("Закрыть") } })
    }
    openPhoto.value?.let { url ->
        Dialog(onDismissRequest = { openPhoto.value = null }) {
            AsyncImage(url, null, Modifier.fillMaxWidth().clickable { openPhoto.value = null })
        }
    }
}

/** One group message: the day separator when the day changes, then the bubble. */
@Composable
internal fun GroupChatItem(
    index: Int, m: GroupMessage, list: List<GroupMessage>, messages: MutableState<List<GroupMessage>>,
    myId: MutableState<Int>, openPhoto: MutableState<String?>,
) {
    val prev = if (index == 0) "" else chatDayKey(list[index - 1].created_at)
    if (chatDayKey(m.created_at) != prev) ChatDaySeparator(chatDayLabel(m.created_at))
    val mine = m.sender_id == myId.value
    ChatBubble(mine, m.content, m.file_path, m.created_at, { openPhoto.value = it }, Modifier.padding(vertical = 3.dp),
        if (mine) "" else m.sender_name)
}

/** The day a message belongs to, from its ISO timestamp. */
internal fun chatDayKey(createdAt: String): String = createdAt.take(10)

internal fun chatDayLabel(createdAt: String): String = when (chatDayKey(createdAt)) {
    LocalDate.now().toString() -> "Сегодня"
    LocalDate.now().minusDays(1).toString() -> "Вчера"
    else -> formatDate(createdAt)
}

@Composable
internal fun ChatDaySeparator(label: String) {
    Text(label, Modifier.fillMaxWidth().padding(vertical = 8.dp), color = MaterialTheme.colorScheme.outline,
        fontSize = 12.sp, textAlign = TextAlign.Center)
}
