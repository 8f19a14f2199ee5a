package online.solnevel.client

import androidx.compose.runtime.Composable

/** Пункт навигации: маршрут, подпись и иконка. */
internal data class Tab(val route: String, val label: String, val icon: @Composable () -> Unit)
