/*
 * Hands Gate the steps key, access flag and both callbacks, with StepsContent as content.
 */
package online.solnevel.client

import androidx.compose.runtime.Composable

@Composable
internal fun StepsGate(
    hasAccess: Boolean,
    back: () -> Unit,
    openSub: () -> Unit,
) {
    Gate("steps", hasAccess, back, openSub) { StepsContent(back) }
}
