package online.solnevel.client.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import kotlinx.coroutines.launch
import online.solnevel.client.net.Api

private val GOALS = listOf("weight_loss" to "Снизить вес", "muscle" to "Набрать форму", "health" to "Здоровье и тонус")
private val WEEKDAYS = listOf("Пн", "Вт", "Ср", "Чт", "Пт", "Сб", "Вс")

/** Первое знакомство: цель, желаемый вес и дни зала (1 = понедельник). */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun OnboardingDialog(onDone: () -> Unit) {
    val goal = remember { mutableStateOf(GOALS[0].first) }
    val weight = remember { mutableStateOf("") }
    val days = remember { mutableStateOf(setOf<Int>()) }
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    Dialog(onDismissRequest = onDone, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Surface(Modifier.fillMaxWidth(0.92f), shape = RoundedCornerShape(20.dp)) {
            Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("Давайте познакомимся", fontWeight = FontWeight.Bold)
                MutedText("Главная цель")
                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    GOALS.forEach { (code, label) -> FilterChip(goal.value == code, { goal.value = code }, label = { Text(label) }) }
                }
                NumberField("Желаемый вес, кг", weight.value, { weight.value = it }, Modifier.fillMaxWidth())
                MutedText("Дни тренировок в зале")
                FlowRow(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    WEEKDAYS.forEachIndexed { i, d ->
                        val day = i + 1
                        FilterChip(day in days.value, { days.value = if (day in days.value) days.value - day else days.value + day },
                            label = { Text(d) })
                    }
                }
                error.value?.let { ErrorText(it) }
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                    TextButton(onClick = onDone) { Text("Позже") }
                    Button(onClick = {
                        busy.value = true; error.value = null
                        scope.launch {
                            val r = runCatching { Api.submitOnboarding(goal.value, weight.value.toDoubleOrNull(), days.value.sorted()) }
                            busy.value = false
                            if (r.isSuccess) onDone() else error.value = "Не удалось сохранить — попробуйте ещё раз"
                        }
                    }, enabled = !busy.value) { OnboardingDialogButtonBusyContent(busy) }
                }
            }
        }
    }
}
