/*
 * Renders one row of a lazy appointment list: the appointment at the given index is drawn as a
 * card, followed by a 10 dp gap.
 */
package online.solnevel.client.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import online.solnevel.client.net.Appointment

class AppointmentListItem(private val items: List<Appointment>) :
    @Composable (LazyItemScope.(Int) -> Unit) {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, or the lookup throws.
        val appointment: Appointment = items[index]
        AppointmentCard(appointment)
        Spacer(Modifier.height(10.dp))
    }
}
