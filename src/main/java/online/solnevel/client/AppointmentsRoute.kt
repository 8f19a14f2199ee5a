package online.solnevel.client

import androidx.compose.runtime.Composable

// Appointments list behind the subscription gate (no back action).
@Composable
internal fun AppointmentsRoute(
    hasAccess: Boolean,
    openSub: () -> Unit,
    openBooking: () -> Unit,
) {
    // Passing null instead of a lambda leaves the gate without a back action.
    Gate("appointments", hasAccess, null, openSub) {
        AppointmentsRouteBody(openBooking)
    }
}
