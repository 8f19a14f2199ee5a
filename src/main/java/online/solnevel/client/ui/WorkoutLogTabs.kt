/*
 * Renders three tabs tied to a shared integer state that holds the selected tab index.
 */
package online.solnevel.client.ui

import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState

@Composable
internal fun WorkoutLogTabs(tab: MutableIntState) {
    val tabs = listOf("Журнал", "Рабочие веса", "Справочник")
    // A click stores the list index, so 0 is the log, 1 the working weights and 2 the reference.
    tabs.forEachIndexed { i, title ->
        Tab(
            selected = tab.intValue == i,
            onClick = { tab.intValue = i },
            text = { Text(title) },
        )
    }
}
