/*
 * Fills an onboarding dialog button's row with either a progress spinner or a text label, chosen
 * from a caller-supplied MutableState flag.
 */
package online.solnevel.client.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Button content: a spinner while saving, otherwise the save label.
@Composable
internal fun RowScope.OnboardingDialogButtonBusyContent(busy: MutableState<Boolean>) {
    // Reading busy.value during composition subscribes this content, so flipping the flag redraws
    // the button.
    if (busy.value) {
        // The fixed 18.dp size keeps the spinner small inside the button row.
        CircularProgressIndicator(modifier = Modifier.size(18.dp), color = Color.White)
    } else {
        Text("Сохранить и продолжить", fontSize = 13.sp)
    }
}
