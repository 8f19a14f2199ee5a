/*
 * Lets a client request an appointment with a specialist. On entry it loads the bookable
 * specialists and the tariff's access flags, picks the first specialist, and reloads free time
 * slots whenever the chosen specialist or the date changes. The screen shows one state at a time:
 * a skeleton while the list is null, a success message once done is set, a chat prompt when no one
 * can be booked, and otherwise the booking form. The tariff decides, by specialist type, whether
 * the form appears, and the submit click passes all form state to requestBooking inside a
 * coroutine. SpecialistCard draws the list rows and TariffGateCard draws the tariff block.
 */
package online.solnevel.client.ui

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Button
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.material3.Checkbox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.LocalDate
import kotlinx.coroutines.launch
import online.solnevel.client.net.ApiCrm
import online.solnevel.client.net.AppFeatures
import online.solnevel.client.net.BookableSpecialist
import online.solnevel.client.net.TariffAccess

@OptIn(ExperimentalLayoutApi::class)
@Composable
fun BookingScreen(onBack: () -> Unit, onOpenSubscription: () -> Unit, onOpenChat: () -> Unit) {
    // Null means still loading. After the first effect it is never null again, because a failed
    // request becomes an empty list.
    val specs = remember { mutableStateOf<List<BookableSpecialist>?>(null) }
    val access = remember { mutableStateOf(TariffAccess()) }
    val picked = remember { mutableStateOf<BookableSpecialist?>(null) }
    // Defaults to tomorrow in ISO form (yyyy-MM-dd), the same string the date field edits and the
    // slots request receives.
    val date = remember { mutableStateOf(LocalDate.now().plusDays(1).toString()) }
    // Null while slots for the current specialist and date are loading, which shows a spinner. An
    // empty list means either no free slots or a failed request.
    val slots = remember { mutableStateOf<List<String>?>(null) }
    // Blank means no slot is chosen, and the submit button receives its non-blank check.
    val slot = remember { mutableStateOf("") }
    val comment = remember { mutableStateOf("") }
    val online = remember { mutableStateOf(false) }
    val consent = remember { mutableStateOf(false) }
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf("") }
    val done = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    val ctx = LocalContext.current
    val tick = rememberTick()

    // Runs once when the screen enters composition. Each call falls back on failure (an empty list
    // or a default TariffAccess), so the screen never stays on the skeleton. Setting picked here
    // starts the slot effect below.
    LaunchedEffect(Unit) { specs.value = runCatching { ApiCrm.bookable() }.getOrDefault(emptyList()); access.value = runCatching { ApiCrm.tariffAccess() }.getOrDefault(TariffAccess()); picked.value = specs.value?.firstOrNull() }
    // Clearing slot and slots first stops a chip from an earlier date or specialist from being
    // submitted, and it shows the spinner until the new list arrives. With no specialist picked,
    // slots stays null.
    LaunchedEffect(picked.value, date.value) { slot.value = ""; slots.value = null; picked.value?.let { slots.value = runCatching { ApiCrm.slots(it.id, date.value) }.getOrDefault(emptyList()) } }

    Scaffold(topBar = { ScreenTopBar("Запись к специалисту", onBack) }) { inner ->
        val list = specs.value ?: run { SkeletonList(Modifier.padding(inner)); return@Scaffold }
        // This is checked before the empty-list case, so the success message replaces the whole
        // form once done is set. Its action leaves the screen through onBack.
        if (done.value) { Box(Modifier.fillMaxSize().padding(inner), contentAlignment = Alignment.Center) { EmptyState("\u2705", "Запрос отправлен", "Специалист подтвердит запись — придёт уведомление, а запись появится в разделе «Записи».", actionLabel = "Готово", onAction = onBack) }; return@Scaffold }
        // An empty list also covers a failed load, so both cases lead to the chat prompt.
        if (list.isEmpty()) {
            Box(Modifier.fillMaxSize().padding(inner), contentAlignment = Alignment.Center) {
                EmptyState("\ud83d\udcc5", "Самостоятельная запись недоступна",
                    "Сейчас запись идёт через специалиста. Напишите в чат — время согласуем лично.",
                    actionLabel = "Написать в чат", onAction = onOpenChat, accent = Coral)
            }
            return@Scaffold
        }

        Column(Modifier.fillMaxSize().padding(inner).verticalScroll(rememberScrollState()).padding(Spacing.lg)) {
            Text("Специалист", fontWeight = FontWeight.Bold); Spacer(Modifier.height(Spacing.sm))
            list.forEach { sp ->
                val sel = picked.value?.id == sp.id
                // Choosing a card clears any earlier error and resets the format to in person,
                // because the new specialist may not offer video.
                ElevatedCard(onClick = { picked.value = sp; error.value = ""; online.value = false }, modifier = Modifier.fillMaxWidth().padding(bottom = Spacing.sm), colors = if (sel) CardDefaults.elevatedCardColors(containerColor = Green.copy(alpha = 0.14f)) else CardDefaults.elevatedCardColors()) { SpecialistCard(sp, sel, picked, online) }
            }
            picked.value?.let { sp ->
                // Доступ к специалисту этого типа зависит от тарифа.
                val canBook = if (sp.specialist_type == "doctor") access.value.doctor else access.value.trainer
                if (!canBook) {
                    Spacer(Modifier.height(Spacing.md))
                    // Replaces the whole form, so a specialist outside the tariff gets no date,
                    // slot or submit controls.
                    ElevatedCard(colors = CardDefaults.elevatedCardColors(containerColor = GoldLight)) { TariffGateCard(sp, onOpenSubscription, access) }
                } else {
                    Spacer(Modifier.height(Spacing.md)); DateField("Дата", date.value, { date.value = it }, Modifier.fillMaxWidth())
                    Spacer(Modifier.height(Spacing.md)); Text("Свободное время", fontWeight = FontWeight.Bold); Spacer(Modifier.height(Spacing.sm))
                    // Handles three cases: null shows a small spinner, an empty list shows a hint
                    // to pick another date, and otherwise the chips are bound to slot.
                    slots.value?.let { sl -> if (sl.isEmpty()) MutedText("В этот день свободных слотов нет — выберите другую дату.") else FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) { SlotChips(sl, slot) } } ?: run { CircularProgressIndicator(modifier = Modifier.size(22.dp)) }
                    // The app-wide feature flag and the specialist's own video flag must both be
                    // on for the format choice to appear. Otherwise online keeps the false value
                    // set on load and on each card click.
                    val videoAvailable = AppFeatures.video && sp.video
                    if (videoAvailable) {
                        Spacer(Modifier.height(Spacing.md)); Text("Формат", fontWeight = FontWeight.Bold); Spacer(Modifier.height(Spacing.sm))
                        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) { FilterChip(!online.value, { online.value = false }, label = { Text("Очно") }, shape = Pill); FilterChip(online.value, { online.value = true }, label = { Text("Онлайн") }, shape = Pill) }
                    }
                    Spacer(Modifier.height(Spacing.md))
                    OutlinedTextField(value = comment.value, onValueChange = { comment.value = it }, label = { Text("Комментарий") }, modifier = Modifier.fillMaxWidth(), minLines = 2, shape = FieldShape)
                    // Consent is asked only for doctors whose ids_granted is false. Trainers never
                    // see this block.
                    val needConsent = sp.specialist_type == "doctor" && !sp.ids_granted
                    if (needConsent) {
                        Spacer(Modifier.height(Spacing.md))
                        Text("На первом очном приёме врач попросит подписать информированное добровольное согласие.", color = MaterialTheme.colorScheme.outline, fontSize = 13.sp)
                        // Opens the consent document outside the app with ACTION_VIEW and passes
                        // the specialist id as doctor_id.
                        TextButton(onClick = { ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://app.example/documents/ids?doctor_id=" + sp.id))) }, contentPadding = PaddingValues(0.dp)) { Text("Открыть документ") }
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Checkbox(consent.value, { consent.value = it })
                            Text("Согласен(на) на консультацию врача", fontSize = 13.sp)
                        }
                    }
                    if (error.value.isNotBlank()) { Spacer(Modifier.height(Spacing.sm)); Text(error.value, color = Danger, fontSize = 13.sp) }
                    Spacer(Modifier.height(Spacing.lg))
                    // The click sets busy and clears error before launching, so an old message is
                    // not shown while the request runs. requestBooking receives the same
                    // MutableState holders, including done, error, busy and picked.
                    PrimaryButton("Отправить запрос", slot.value.isNotBlank(), busy.value) {
                        busy.value = true; error.value = ""; scope.launch {
                            requestBooking(sp, needConsent, videoAvailable, date, slot, comment, consent, online, tick, done, error, picked, busy)
                        }
                    }
                    Spacer(Modifier.height(Spacing.xxl))
                }
            }
        }
    }
}

/** Карточка специалиста в списке выбора: инициал, имя, роль и видео-приём. */
@Composable
private fun SpecialistCard(sp: BookableSpecialist, selected: Boolean, picked: MutableState<BookableSpecialist?>, online: MutableState<Boolean>) {
    Row(Modifier.padding(Spacing.md), verticalAlignment = Alignment.CenterVertically) {
        // The avatar is a 40dp circle with the first character of full_name, green with white text
        // when the card is selected.
        Box(Modifier.size(40.dp).background(if (selected) Green else MaterialTheme.colorScheme.surfaceVariant, CircleShape),
            contentAlignment = Alignment.Center) { Text(sp.full_name.take(1), color = if (selected) Color.White else MaterialTheme.colorScheme.onSurface) }
        Spacer(Modifier.width(Spacing.md))
        Column(Modifier.weight(1f)) {
            Text(sp.full_name, fontWeight = FontWeight.SemiBold)
            // A blank role_label falls back to "Врач" for doctors and "Тренер" for any other type.
            // The online note is added only when both the specialist and the app have video
            // enabled.
            MutedText(sp.role_label.ifBlank { if (sp.specialist_type == "doctor") "Врач" else "Тренер" } +
                if (sp.video && AppFeatures.video) " · можно онлайн" else "")
        }
    }
}

/** Тариф не включает записи к специалисту этого типа: вместо формы — переход к тарифам. */
@Composable
private fun TariffGateCard(sp: BookableSpecialist, onOpenSubscription: () -> Unit, access: MutableState<TariffAccess>) {
    Column(Modifier.padding(Spacing.lg)) {
        // The type wording uses the same doctor-or-else-trainer split as canBook. The tariff name
        // is added in quotes only when tariff_name is non-null.
        Text("Запись к ${if (sp.specialist_type == "doctor") "врачу" else "тренеру"} не входит в ваш тариф" +
            (access.value.tariff_name?.let { " «$it»" } ?: ""), fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.height(Spacing.sm))
        // Hands off to the tariff screen through the callback; this card does no purchase itself.
        Button(onClick = onOpenSubscription, shape = Pill) { Text("Выбрать тариф") }
    }
}
