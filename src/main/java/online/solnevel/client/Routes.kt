package online.solnevel.client

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController
import online.solnevel.client.net.User
import online.solnevel.client.ui.HealthScreen
import online.solnevel.client.ui.PhotosScreen
import online.solnevel.client.ui.WorkoutLogScreen

// Destinations of the NavHost that have no route piece of their own.

@Composable
internal fun DashboardScreen(nav: NavHostController, user: User, goBooking: () -> Unit, unreadNotifs: MutableState<Int>) {
    val go = { route: String -> { nav.navigate(route) } }
    online.solnevel.client.ui.DashboardScreen(
        user, unreadNotifs.value, go("notifications"), go("appointments"), go("chat"), go("plans"), go("gym-dates"),
        go("profile"), go("food-diary"), go("steps"), go("subscription"),
        onOpenIntake = go("intake"), onOpenHealth = go("health"), onOpenWorkouts = go("workouts"),
        onOpenPhotos = go("photos"), onOpenBooking = goBooking,
    )
}

@Composable
internal fun HealthShellScreen(
    hasAccess: Boolean, back: () -> Unit, goSub: () -> Unit, user: User, nav: NavHostController, goBooking: () -> Unit,
) {
    Gate("health", hasAccess, back, goSub) {
        HealthScreen(user, { nav.navigate("intake") }, { nav.navigate("cycle") }, { nav.navigate("photos") },
            user.self_booking, goBooking)
    }
}

@Composable
internal fun WorkoutsScreen(hasAccess: Boolean, back: () -> Unit, goSub: () -> Unit) {
    Gate("workouts", hasAccess, back, goSub) { WorkoutLogScreen(back) }
}

@Composable
internal fun CycleScreen(hasAccess: Boolean, back: () -> Unit, goSub: () -> Unit) {
    Gate("cycle", hasAccess, back, goSub) { online.solnevel.client.ui.CycleScreen(back) }
}

@Composable
internal fun ProgressPhotosScreen(hasAccess: Boolean, back: () -> Unit, goSub: () -> Unit) {
    Gate("photos", hasAccess, back, goSub) { PhotosScreen(back) }
}
