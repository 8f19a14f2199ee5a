/*
 * Hands Gate the gym-dates key, access flag and both callbacks, with GymDatesContent as content.
 */
package online.solnevel.client

import androidx.compose.runtime.Composable

@Composable
internal fun GymDatesGate(
    hasAccess: Boolean,
    back: () -> Unit,
    openSub: () -> Unit,
) {
    Gate("gym-dates", hasAccess, back, openSub) { GymDatesContent(back) }
}
