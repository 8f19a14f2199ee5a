/*
 * Keeps one row's four values as text, each empty by default.
 */
package online.solnevel.client.ui

internal data class RowState(
    val name: String = "",
    val weight: String = "",
    val reps: String = "",
    val sets: String = "",
)
