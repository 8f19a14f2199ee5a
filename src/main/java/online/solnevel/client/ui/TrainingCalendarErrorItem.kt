/*
 * Renders an error row in a lazy list, showing the shared error text and a button that increments
 * the shared attempt counter so code that watches that counter can react with another load.
 */
package online.solnevel.client.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

// Error message with a retry button that bumps the load attempt counter.
internal class TrainingCalendarErrorItem(
    private val error: MutableState<String>,
    private val attempt: MutableIntState,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        Text(error.value)
        TextButton(
            onClick = {
                attempt.intValue = attempt.intValue + 1
            },
        ) {
            Text("Повторить")
        }
    }
}
