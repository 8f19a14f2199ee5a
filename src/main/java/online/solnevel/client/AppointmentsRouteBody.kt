/*
 * Renders the appointments screen, passing through the callback that opens booking.
 */
package online.solnevel.client

import androidx.compose.runtime.Composable
import online.solnevel.client.ui.AppointmentsScreen

@Composable
internal fun AppointmentsRouteBody(
    openBooking: () -> Unit,
) {
    AppointmentsScreen(openBooking)
}
