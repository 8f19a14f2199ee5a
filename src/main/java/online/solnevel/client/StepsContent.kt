/*
 * Shows the steps screen, handing it the back callback unchanged.
 */
package online.solnevel.client

import androidx.compose.runtime.Composable
import online.solnevel.client.ui.StepsScreen

@Composable
internal fun StepsContent(
    back: () -> Unit,
) {
    StepsScreen(back)
}
