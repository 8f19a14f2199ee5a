/*
 * Shows the food diary screen, handing it the back callback unchanged.
 */
package online.solnevel.client

import androidx.compose.runtime.Composable
import online.solnevel.client.ui.FoodDiaryScreen

@Composable
internal fun FoodDiaryContent(
    back: () -> Unit,
) {
    FoodDiaryScreen(back)
}
