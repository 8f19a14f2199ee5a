/*
 * Clears a workout day on the server, then closes the editor and refreshes the log.
 */
package online.solnevel.client.ui

import androidx.compose.runtime.MutableState
import online.solnevel.client.net.ApiCrm
import online.solnevel.client.net.WorkoutDay
import online.solnevel.client.net.WorkoutLog

internal suspend fun saveEmptyDayAndReload(
    day: WorkoutDay,
    editing: MutableState<WorkoutDay?>,
    log: MutableState<WorkoutLog?>,
) {
    ApiCrm.saveWorkoutDay(day.date, emptyList())
    // If the save throws, the editor stays open and no reload happens.
    editing.value = null
    reload(log)
}
