package online.solnevel.client.ui

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import kotlinx.coroutines.CoroutineScope
import online.solnevel.client.net.Appointment
import online.solnevel.client.net.AssignmentRow
import online.solnevel.client.net.ClientRow
import online.solnevel.client.net.User

/**
 * Shows a skeleton placeholder while loading is true, otherwise the full dashboard. All state
 * holders and callbacks are handed on unchanged, so this function owns none of them.
 */
@Composable
internal fun DashboardScreen(
    loading: MutableState<Boolean>,
    pad: PaddingValues,
    scope: CoroutineScope,
    refreshing: MutableState<Boolean>,
    appts: MutableState<List<Appointment>>,
    plans: MutableState<List<AssignmentRow>>,
    unreadChat: MutableState<Int>,
    specialists: MutableState<List<ClientRow>>,
    user: User,
    onOpenNotifications: () -> Unit,
    unreadNotifs: Int,
    onOpenProfile: () -> Unit,
    onOpenSubscription: () -> Unit,
    onOpenIntake: () -> Unit,
    onOpenChat: () -> Unit,
    activePlans: Int,
    onOpenPlans: () -> Unit,
    todayAppts: List<Appointment>,
    onOpenAppointments: () -> Unit,
    onOpenHealth: () -> Unit,
    onOpenWorkouts: () -> Unit,
    onOpenPhotos: () -> Unit,
    showBooking: Boolean,
    onOpenBooking: () -> Unit,
    onOpenGymDates: () -> Unit,
    onOpenFoodDiary: () -> Unit,
    onOpenSteps: () -> Unit,
    intakeSubmitted: MutableState<Boolean>,
    openControl: MutableState<Int>
) {

    // Reading loading.value here makes the screen recompose and swap branches whenever the flag
    // changes.
    if (loading.value) {
        SkeletonDashboard(Modifier.padding(pad))
    } else {
        // The skeleton applies pad directly as a modifier. The content branch fills the whole size
        // and passes pad on instead.
        FadeInContent(false, Modifier.fillMaxSize()) {
        // Arguments are passed by name, so reordering either signature cannot silently swap two of
        // the many same-typed callbacks.
        DashboardRefreshContent(
            pad = pad,
            scope = scope,
            refreshing = refreshing,
            appts = appts,
            plans = plans,
            unreadChat = unreadChat,
            specialists = specialists,
            user = user,
            onOpenNotifications = onOpenNotifications,
            unreadNotifs = unreadNotifs,
            onOpenProfile = onOpenProfile,
            onOpenSubscription = onOpenSubscription,
            onOpenIntake = onOpenIntake,
            onOpenChat = onOpenChat,
            activePlans = activePlans,
            onOpenPlans = onOpenPlans,
            todayAppts = todayAppts,
            onOpenAppointments = onOpenAppointments,
            onOpenHealth = onOpenHealth,
            onOpenWorkouts = onOpenWorkouts,
            onOpenPhotos = onOpenPhotos,
            showBooking = showBooking,
            onOpenBooking = onOpenBooking,
            onOpenGymDates = onOpenGymDates,
            onOpenFoodDiary = onOpenFoodDiary,
            onOpenSteps = onOpenSteps,
            intakeSubmitted = intakeSubmitted,
            openControl = openControl,
        ).Content()
        }
    }
}
