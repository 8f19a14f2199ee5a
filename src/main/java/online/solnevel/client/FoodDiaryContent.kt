package online.solnevel.client

import androidx.compose.runtime.Composable
import online.solnevel.client.ui.FoodDiaryScreen

/**
 * Wraps the screen as plain content so FoodDiaryGate can pass it to Gate.
 */
class FoodDiaryContent(
    private val back: () -> Unit,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        FoodDiaryScreen(back)
    }
}
