/*
 * Renders the content of the weight submit button inside a row: a small white spinner while busy
 * is true, otherwise a check icon, a gap and the label.
 */
package online.solnevel.client.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@Composable
internal fun RowScope.WeightWidgetSubmitLabel(
    busy: MutableState<Boolean>
) {
    // Reading busy.value here recomposes the label whenever the flag flips; the 18 dp white
    // spinner fits the button row.
    if (busy.value) CircularProgressIndicator(Modifier.size(18.dp), color = Color.White)
    else { Icon(Icons.Filled.Check, contentDescription = null); Spacer(Modifier.width(4.dp)); Text("Записать") }
}
