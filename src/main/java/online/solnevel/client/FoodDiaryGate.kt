/*
 * Hands Gate the food-diary key, access flag and both callbacks, with FoodDiaryContent as content.
 */
package online.solnevel.client

import androidx.compose.runtime.Composable

@Composable
internal fun FoodDiaryGate(
    hasAccess: Boolean,
    back: () -> Unit,
    openSub: () -> Unit,
) {
    Gate("food-diary", hasAccess, back, openSub) { FoodDiaryContent(back) }
}
