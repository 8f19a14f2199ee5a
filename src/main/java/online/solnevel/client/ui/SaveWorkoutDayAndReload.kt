package online.solnevel.client.ui

import androidx.compose.runtime.MutableState
import online.solnevel.client.net.ApiCrm
import online.solnevel.client.net.WorkoutDay
import online.solnevel.client.net.WorkoutLog
import online.solnevel.client.net.WorkoutSet

internal suspend fun saveWorkoutDayAndReload(
    date: String,
    items: List<WorkoutSet>,
    day: WorkoutDay,
    editing: MutableState<WorkoutDay?>,
    log: MutableState<WorkoutLog?>,
) {
    // The new date is written before the old one is cleared, so a failure here leaves the old
    // entries in place.
    ApiCrm.saveWorkoutDay(date, items)
    // The day was moved to another date: clear the entries left under the old one.
    if (day.items.isNotEmpty() && day.date != date) {
        ApiCrm.saveWorkoutDay(day.date, emptyList())
    }
    editing.value = null
    reload(log)
}
