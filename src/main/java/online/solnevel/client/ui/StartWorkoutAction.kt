/*
 * Makes a no-argument callback that passes this assignment's id to onStartWorkout.
 */
package online.solnevel.client.ui

import online.solnevel.client.net.AssignmentRow

fun startWorkoutAction(onStartWorkout: (Int) -> Unit, a: AssignmentRow): () -> Unit =
    { onStartWorkout(a.id) }
