/*
 * Draws the contents of a row for saving a weight, switching on busy: a small white spinner while
 * a save runs, otherwise a check icon, a 4 dp gap and a label.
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
fun RowScope.WeightSubmitContent(busy: MutableState<Boolean>) {
    // Reading busy.value here makes the content swap back when the state is reset, as
    // addWeightMeasurement does at its end.
    if (busy.value) {
        CircularProgressIndicator(
            modifier = Modifier.size(18.dp), color = Color.White,
        )
    } else {
        Icon(Icons.Filled.Check, contentDescription = null)
        Spacer(Modifier.width(4.dp))
        Text("Записать")
    }
}
