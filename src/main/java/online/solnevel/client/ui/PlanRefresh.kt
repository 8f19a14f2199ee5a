/*
 * Raises the refreshing flag around a list reload; if reload throws, the flag stays true.
 */
package online.solnevel.client.ui

import androidx.compose.runtime.MutableState
import online.solnevel.client.net.AssignmentRow

suspend fun refreshPlans(refreshing: MutableState<Boolean>, list: MutableState<List<AssignmentRow>>) {
    refreshing.value = true
    reload(list)
    refreshing.value = false
}
