/*
 * Fixed Dp sizes from 4 to 32; lg pads the plan list and md separates cards.
 */
package online.solnevel.client.ui

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

// Spacing scale (consistent spacing tokens)
object Spacing {
    val xs: Dp = 4.dp
    val sm: Dp = 8.dp
    val md: Dp = 12.dp
    val lg: Dp = 16.dp
    val xl: Dp = 24.dp
    val xxl: Dp = 32.dp
}
