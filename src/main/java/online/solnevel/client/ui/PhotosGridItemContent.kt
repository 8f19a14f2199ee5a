/*
 * Renders one lazy grid item with photo controls: a row of angle chips, a full-width upload
 * button, an optional error line and a fixed hint. It holds no state of its own. The four
 * MutableState holders come from the constructor, so its writes (chosen angle, picking flag) reach
 * their owner, and its reads (uploading, error) recompose it when they change.
 */
package online.solnevel.client.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class PhotosGridItemContent(
    private val angleState: MutableState<String>,
    private val uploadingState: MutableState<Boolean>,
    private val pickingState: MutableState<Boolean>,
    private val errorState: MutableState<String>,
) {
    @Composable
    fun LazyGridItemScope.Content() {
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                // Each ANGLES entry splits into a stored value and a shown label. A chip is
                // selected when its value equals angleState, and tapping it writes that value.
                for ((value, label) in ANGLES) {
                    FilterChip(
                        selected = angleState.value == value,
                        onClick = { angleState.value = value },
                        label = { AngleChipLabel(label) },
                        shape = Pill,
                    )
                }
            }
            Spacer(Modifier.height(Spacing.sm))
            // Disabled while uploadingState is true. A click only sets pickingState to true, and
            // this code never sets it back.
            Button(
                onClick = { pickingState.value = true },
                modifier = Modifier.fillMaxWidth(),
                enabled = !uploadingState.value,
                shape = Pill,
                colors = ButtonDefaults.buttonColors(containerColor = Coral),
            ) {
                // Gets the state holder itself rather than its current value.
                UploadButtonContent(uploadingState)
            }
            // A blank or whitespace-only error shows no line at all.
            if (errorState.value.isNotBlank()) Text(text = errorState.value, color = Danger, fontSize = 12.sp)
            Spacer(Modifier.height(Spacing.sm))
            MutedText("Снимайте в одном месте и при одном свете — так сравнение честнее. Вес подставится из последнего замера.")
            Spacer(Modifier.height(Spacing.md))
        }
    }
}
