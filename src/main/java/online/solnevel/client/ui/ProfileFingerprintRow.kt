/*
 * Shows a fingerprint-login row with a label, a status line and a switch, all driven by
 * caller-owned MutableState values. The switch never writes bioEnabled itself. Switching off only
 * sets askDisable, so the caller can confirm. Switching on only puts an explanatory message into
 * bioMsg, chosen by whether the activity reports usable biometrics.
 */
package online.solnevel.client.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Fingerprint
import androidx.compose.material3.Icon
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
import online.solnevel.client.MainActivity

@Composable
fun ColumnScope.ProfileFingerprintRow(
    activity: MainActivity,
    bioEnabled: MutableState<Boolean>,
    askDisable: MutableState<Boolean>,
    bioMsg: MutableState<String>,
) {
    Row(
        modifier = Modifier
            .padding(16.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The icon has no content description because the text beside it already carries the
        // meaning.
        Icon(Icons.Filled.Fingerprint, contentDescription = null, tint = green)
        Spacer(Modifier.width(12.dp))
        // weight(1f) gives the text column all the width left over, which pushes the switch to the
        // row's end.
        Column(modifier = Modifier.weight(1f)) {
            Text("Вход по отпечатку", fontWeight = FontWeight.SemiBold)
            // The subtitle follows bioEnabled, so it changes only after the caller updates that
            // state.
            Text(
                if (bioEnabled.value) "Включён на этом устройстве" else "Вход без пароля",
                color = MaterialTheme.colorScheme.outline,
                fontSize = 12.sp
            )
        }
        // Because checked is bound to bioEnabled, a tap shows no toggle until the caller changes
        // bioEnabled.
        Switch(
            checked = bioEnabled.value,
            onCheckedChange = { checked ->
                if (!checked) askDisable.value = true
                else {
                    // When this check fails, bioEnabled stays false and only the error message is
                    // set.
                    if (!activity.canUseBiometrics()) {
                        bioMsg.value = "На устройстве нет настроенной биометрии."
                    } else {
                        // Включение идёт через повторный вход по паролю
                        bioMsg.value = "Чтобы включить, выйдите и войдите по паролю — приложение предложит сохранить вход по отпечатку."
                    }
                }
            }
        )
    }
}
