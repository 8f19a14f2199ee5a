/*
 * Shows the client dashboard as a pull-to-refresh list of header, notices, specialists, quick
 * actions and today's appointment cards. The class holds shared MutableState holders for refresh
 * status, appointments, plans, unread chat count and specialists. A pull launches refreshDashboard
 * in the given scope with those holders, and the list reads their values when it builds. Plain
 * values and callbacks decide which items appear and what their taps open.
 */
package online.solnevel.client.ui

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import online.solnevel.client.net.Appointment
import online.solnevel.client.net.AssignmentRow
import online.solnevel.client.net.ClientRow
import online.solnevel.client.net.User

/**
 * Opt-in is required because PullToRefreshBox is an experimental Material 3 API.
 */
@OptIn(ExperimentalMaterial3Api::class)
internal class DashboardRefreshContent(
    private val scope: CoroutineScope,
    private val pad: PaddingValues,
    private val refreshing: MutableState<Boolean>,
    private val appts: MutableState<List<Appointment>>,
    private val plans: MutableState<List<AssignmentRow>>,
    private val unreadChat: MutableState<Int>,
    private val specialists: MutableState<List<ClientRow>>,
    private val user: User,
    private val onOpenNotifications: () -> Unit,
    private val unreadNotifs: Int,
    private val onOpenProfile: () -> Unit,
    private val onOpenSubscription: () -> Unit,
    private val onOpenIntake: () -> Unit,
    private val onOpenChat: () -> Unit,
    private val activePlans: Int,
    private val onOpenPlans: () -> Unit,
    private val todayAppts: List<Appointment>,
    private val onOpenAppointments: () -> Unit,
    private val onOpenHealth: () -> Unit,
    private val onOpenWorkouts: () -> Unit,
    private val onOpenPhotos: () -> Unit,
    private val showBooking: Boolean,
    private val onOpenBooking: () -> Unit,
    private val onOpenGymDates: () -> Unit,
    private val onOpenFoodDiary: () -> Unit,
    private val onOpenSteps: () -> Unit,
    private val intakeSubmitted: MutableState<Boolean>,
    private val openControl: MutableState<Int>,
) {
    @Composable
    fun Content() {
        // The spinner follows refreshing.value, so whatever updates that holder controls when the
        // indicator shows and hides.
        PullToRefreshBox(
            isRefreshing = refreshing.value,
            onRefresh = remember(scope) {
                {
                    // The launch returns at once, so the pull gesture never waits on the refresh
                    // work.
                    scope.launch {
                        refreshDashboard(
                            refreshing = refreshing,
                            appts = appts,
                            plans = plans,
                            unreadChat = unreadChat,
                            specialists = specialists,
                        )
                    }
                    // The lambda ends with Unit so it yields Unit rather than the Job from launch,
                    // matching the onRefresh callback type.
                    Unit
                }
            },
            modifier = Modifier
                .fillMaxSize()
                .padding(pad),
        ) {
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(16.dp),
                content = remember<LazyListScope.() -> Unit>(
                    user,
                    todayAppts,
                    scope,
                    onOpenNotifications,
                    unreadNotifs,
                    onOpenProfile,
                    onOpenSubscription,
                    onOpenIntake,
                    onOpenChat,
                    activePlans,
                    onOpenPlans,
                    onOpenAppointments,
                    onOpenHealth,
                    onOpenWorkouts,
                    onOpenPhotos,
                    showBooking,
                    onOpenBooking,
                    onOpenGymDates,
                    onOpenFoodDiary,
                    onOpenSteps,
                ) {
                    {
                        // The specialists holder itself is passed, not its value.
                        item { HeaderSection(onOpenNotifications, onOpenProfile, user, unreadNotifs, specialists) }
                        // The subscription notice is added only for users without access.
                        if (!user.has_access) item { AccessNotice(onOpenSubscription) }
                        // The intake notice stays until intakeSubmitted becomes true.
                        if (!intakeSubmitted.value) item { IntakeNotice(onOpenIntake) }
                        // Specialists appear only when the user has access and the list is
                        // non-empty. With no access the section is hidden even if specialists are
                        // loaded.
                        if (user.has_access && specialists.value.isNotEmpty()) {
                            item { SpecialistsSection(onOpenChat, specialists) }
                        }
                        item { QuickActions(onOpenPlans, activePlans, onOpenHealth, user, onOpenChat, openControl, onOpenWorkouts, onOpenPhotos, onOpenAppointments, unreadChat, onOpenNotifications, unreadNotifs, todayAppts, onOpenBooking, showBooking, onOpenGymDates, onOpenFoodDiary, onOpenSteps) }
                        // Produces one card per appointment in todayAppts. An empty list adds no
                        // cards.
                        items(todayAppts) { appointment ->
                            val onOpen = remember(scope) {
                                openAppointmentAction(scope, appts, plans, unreadChat, specialists)
                            }
                            AppointmentCard(appointment, onOpen)
                            // A 10.dp gap follows every card, including the last.
                            Spacer(Modifier.height(10.dp))
                        }
                    }
                },
            )
        }

    }

}
