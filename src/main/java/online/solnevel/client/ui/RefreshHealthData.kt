/*
 * Sets the refreshing flag, reloads the user's health data into the given state, and clears the
 * flag even when the reload throws.
 */
package online.solnevel.client.ui

import androidx.compose.runtime.MutableState
import online.solnevel.client.net.User

internal suspend fun refreshHealthData(
    refreshing: MutableState<Boolean>,
    user: User,
    data: MutableState<HealthData>
) {
    refreshing.value = true
    runCatching { reloadHealthData(user, data) }
    refreshing.value = false
}
