/*
 * Draws the composer row at the bottom of a chat thread: a photo button, a text field that grows,
 * and a send button. All state comes in as MutableState owned by the caller, so the bar only reads
 * and writes it. Compose redraws the bar when any of those states change. Tapping the photo button
 * only sets showPhotoSheet, and sending is passed to chatThreadSend with the input, socket, scope,
 * other user id and message list.
 */
package online.solnevel.client.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import online.solnevel.client.chat.ChatSocket
import online.solnevel.client.net.ChatMessage

internal class ChatThreadInputBar(
    private val socket: ChatSocket,
    private val scope: CoroutineScope,
    private val otherId: Int,
    private val showPhotoSheet: MutableState<Boolean>,
    private val sendingPhoto: MutableState<Boolean>,
    private val input: MutableState<String>,
    private val messages: MutableState<List<ChatMessage>>,
) {
    @Composable
    operator fun invoke() {
        // The padding order insets the row from the edges, the navigation bar and an open
        // keyboard. Bottom alignment keeps the buttons at the base as the field grows.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(10.dp)
                .navigationBarsPadding()
                .imePadding(),
            verticalAlignment = Alignment.Bottom,
        ) {
            // Photo picker button, disabled while a photo is being uploaded
            IconButton(
                onClick = { showPhotoSheet.value = true },
                enabled = !sendingPhoto.value,
            ) {
                // While sendingPhoto is true, a spinner takes the place of the add icon.
                if (sendingPhoto.value) {
                    CircularProgressIndicator()
                } else {
                    Icon(Icons.Filled.Add, contentDescription = null)
                }
            }
            // weight(1f) gives the field all width the buttons leave. Text wraps up to four lines,
            // then scrolls.
            OutlinedTextField(
                value = input.value,
                onValueChange = { input.value = it },
                modifier = Modifier.weight(1f),
                placeholder = { Text("Message") },
                maxLines = 4,
                shape = RoundedCornerShape(22.dp),
            )
            Spacer(Modifier.width(8.dp))
            // The button is enabled only when the input has a character other than whitespace, so
            // "   " keeps it disabled.
            FilledIconButton(
                onClick = { chatThreadSend(input, socket, scope, otherId, messages) },
                modifier = Modifier.size(52.dp),
                enabled = !input.value.isBlank(),
            ) {
                Icon(Icons.AutoMirrored.Filled.Send, contentDescription = null)
            }
        }
    }
}
