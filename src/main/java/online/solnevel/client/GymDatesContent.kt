/*
 * Shows the gym dates screen, handing it the back callback unchanged.
 */
package online.solnevel.client

import androidx.compose.runtime.Composable
import online.solnevel.client.ui.GymDatesScreen

@Composable
internal fun GymDatesContent(
    back: () -> Unit,
) {
    GymDatesScreen(back)
}
