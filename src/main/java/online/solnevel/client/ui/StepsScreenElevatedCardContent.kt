/*
 * Renders the settings block for background step counting: a switch that turns the step counter
 * service on or off and, while it is on, a two-chip picker for the notification mode. All state
 * comes in as caller-owned MutableState holders, so reading them here redraws the block whenever
 * they change. The switch hands its new value to setServiceEnabled along with the launcher, prefs
 * and goal. Each chip writes its mode string and then pushes it to StepCounterService.
 */
package online.solnevel.client.ui

import android.content.Context
import android.content.SharedPreferences
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import online.solnevel.client.service.StepCounterService

/**
 * Card content for automatic step counting via [StepCounterService].
 * Includes the service switch and notification mode selection (periodic / always).
 */
class StepsScreenElevatedCardContent(
    private val context: Context,
    private val permLauncher: ManagedActivityResultLauncher<String, Boolean>,
    private val prefs: SharedPreferences,
    private val hasStepSensor: Boolean,
    private val serviceEnabled: MutableState<Boolean>,
    private val goal: MutableState<Int>,
    private val notifMode: MutableState<String>
) {

    /**
     * Being a ColumnScope extension, it can only be called inside a Column; its own padded Column
     * stacks the switch row above the optional notification section.
     */
    @Composable
fun ColumnScope.Content() {
    Column(
        modifier = Modifier.padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // ── Service on/off ────────────────────────────────────────────────
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) lets the text take the remaining row width, which pushes the Switch to
            // the end of the row.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Text("Считать шаги автоматически", fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                Text(
                    if (hasStepSensor) "Работает в фоне, пока включено."
                    else "Ваше устройство не поддерживает датчик шагов.",
                    color = MaterialTheme.colorScheme.outline,
                    fontSize = 12.sp,
                )
            }
            // The switch is controlled: its position follows serviceEnabled and moves only when
            // that state is written. It is disabled when there is no step sensor.
            Switch(
                checked = serviceEnabled.value,
                onCheckedChange = {
                    setServiceEnabled(context, permLauncher, prefs, goal, serviceEnabled, it)
                },
                enabled = hasStepSensor,
            )
        }

        // ── Notification settings (shown only when service runs) ──────────
        if (serviceEnabled.value) {
            Spacer(Modifier.height(14.dp))
            HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
            Spacer(Modifier.height(14.dp))

            // Turning the service off removes this section from composition, but notifMode keeps
            // its value for the next time it is shown.
            Text("Уведомления о шагах", fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.height(6.dp))

            // 2-option picker
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Selection compares against the exact strings "periodic" and "always", so any
                // other stored value leaves both chips unselected. The state is written before
                // setNotifMode is called, so the service receives the newly chosen value; tapping
                // this chip passes "periodic".
                FilterChip(
                    selected = notifMode.value == "periodic",
                    onClick = {
                        notifMode.value = "periodic"
                        StepCounterService.setNotifMode(context, notifMode.value)
                    },
                    label = { Text("Раз в несколько часов") },
                )
                FilterChip(
                    selected = notifMode.value == "always",
                    onClick = {
                        notifMode.value = "always"
                        StepCounterService.setNotifMode(context, notifMode.value)
                    },
                    label = { Text("Всегда отображать") },
                )
            }

            Spacer(Modifier.height(6.dp))
            // Only "always" has its own description; "periodic" and any unrecognised value fall
            // through to the periodic text.
            Text(
                text = when (notifMode.value) {
                    "always" -> "Уведомление всегда закреплено и обновляется в реальном времени."
                    else     -> "Днём (9:00–21:00), примерно раз в 3 часа — сколько шагов пройдено и далеко ли до цели."
                },
                color = MaterialTheme.colorScheme.outline,
                fontSize = 11.sp,
                lineHeight = 15.sp,
            )
        }
        }
    }
}
