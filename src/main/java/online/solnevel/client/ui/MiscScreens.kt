/*
 * Two Compose screens for the signed-in user. NotificationsScreen polls the server every 20
 * seconds while it is on screen, marks everything read and tells the caller through onSeen.
 * ProfileScreen shows the user's card and lets them change the avatar, toggle biometric sign-in,
 * log out and open the reauth flow for the biometric PIN. Every piece of ProfileScreen state lives
 * in remember slots, so it resets whenever the screen leaves composition.
 */
package online.solnevel.client.ui

import android.content.Intent
import android.net.Uri
import android.os.PowerManager
import android.provider.Settings
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import online.solnevel.client.MainActivity
import online.solnevel.client.auth.BioStore
import online.solnevel.client.auth.Session
import online.solnevel.client.net.Api
import online.solnevel.client.net.NotificationRow
import online.solnevel.client.net.User

/** Уведомления. Опрос и отметка прочитанными — пока экран открыт. */
@Composable
fun NotificationsScreen(onSeen: () -> Unit) {
    var list by remember { mutableStateOf<List<NotificationRow>>(emptyList()) }
    var loading by remember { mutableStateOf(true) }
    // Keyed on Unit, so the loop starts once per entry into composition and is cancelled when the
    // screen leaves. Polling therefore happens only while the screen is shown.
    LaunchedEffect(Unit) {
        while (true) {
            // Both calls share one runCatching. If notifications() throws, the old list stays and
            // nothing is marked read. If only the mark call fails, the new list is already shown.
            runCatching { list = Api.notifications(); Api.markAllNotificationsRead() }
            // This runs even after a failed fetch. The skeleton goes away after the first attempt,
            // and onSeen fires on every cycle, every 20 seconds.
            loading = false; onSeen()
            delay(20_000)
        }
    }
    // There are three states. The skeleton shows until the first attempt, the empty state shows
    // when the list is empty, and otherwise the list is drawn.
    Scaffold(topBar = { MTopBar("Сообщения") }) { pad ->
        if (loading) { SkeletonList(Modifier.padding(pad)) }
        else if (list.isEmpty()) Box(Modifier.fillMaxSize().padding(pad), Alignment.Center) {
            EmptyState("🔔", "Уведомлений нет",
                "Здесь появятся напоминания о планах, записях и сообщения от специалистов")
        } else LazyColumn(Modifier.padding(pad), contentPadding = PaddingValues(16.dp)) {
            // Rows are keyed by id, so the ids in the list must be unique for LazyColumn.
            items(list, key = { it.id }) { n ->
                Row(
                    Modifier.fillMaxWidth().padding(vertical = 5.dp)
                        .padding(horizontal = 4.dp),
                    verticalAlignment = Alignment.Top,
                    horizontalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    // The dot stands for is_read: Coral while unread, Line once read.
                    Box(
                        Modifier.size(8.dp).clip(CircleShape)
                            .background(if (!n.is_read) Coral else Line)
                    )
                    Column(Modifier.fillMaxWidth()) {
                        Text(n.title, fontWeight = FontWeight.SemiBold)
                        // When body is null, the row has only a title and a time.
                        n.body?.let { Text(it, color = Muted) }
                        // This keeps the first 16 characters and turns "T" into a space, so
                        // "YYYY-MM-DDThh:mm:ss" becomes "YYYY-MM-DD hh:mm". Strings shorter than
                        // 16 characters are kept whole.
                        Text(n.created_at.take(16).replace("T", " "), color = Faint, fontSize = 12.sp)
                    }
                }
                // The divider sits inside the item block, so one follows every row, including the
                // last.
                HorizontalDivider(color = Line)
            }
        }
    }
}

/** Просит разрешение на работу без ограничений по батарее, если оно ещё не дано. */
private fun requestIgnoreBatteryOptimization(activity: MainActivity) {
    runCatching {
        val pm = activity.getSystemService(PowerManager::class.java)
        if (!pm.isIgnoringBatteryOptimizations(activity.packageName)) {
            activity.startActivity(
                Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS)
                    .setData(Uri.parse("package:${activity.packageName}"))
            )
        }
    }
}

@Composable
fun ProfileScreen(
    activity: MainActivity,
    user: User,
    onLogout: () -> Unit,
    onOpenSubscription: () -> Unit,
    onExtra: () -> Unit = {}
) {
    // This is read from BioStore once, when the slot is created. Later changes are written back
    // here by the switch and the dialog.
    var bioEnabled by remember { mutableStateOf(BioStore.isEnabled(activity)) }
    var status by remember { mutableStateOf("") }
    var askDisable by remember { mutableStateOf(false) }
    // This is a local copy of the avatar path. uploadPhoto replaces it, so the new photo shows
    // without a new User.
    var avatar by remember { mutableStateOf(user.avatar_path) }
    var photoSheet by remember { mutableStateOf(false) }
    // This drives the spinner over the avatar. It is set true here and turned off through the
    // callback passed to uploadPhoto.
    var uploading by remember { mutableStateOf(false) }
    // Uploads launched from this scope are cancelled if the screen leaves composition.
    val scope = rememberCoroutineScope()
    Scaffold(topBar = { MTopBar("Профиль") }) { pad ->
        Column(Modifier.padding(pad).padding(16.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Tapping the circle only opens the source sheet. The upload starts in the sheet's
                // callback further down.
                Box(Modifier.size(72.dp).clip(CircleShape).clickable { photoSheet = true },
                    contentAlignment = Alignment.Center) {
                    if (avatar != null)
                        Avatar(Api.fileUrl("/files/avatar/$avatar"), "", Modifier)
                    else Box(Modifier.fillMaxSize().background(CoralSoft, CircleShape),
                        contentAlignment = Alignment.Center) {
                            // This shows the first character of the name as a fallback initial. An
                            // empty name gives an empty circle.
                            Text(user.full_name.take(1), fontSize = 28.sp, color = Coral)
                        }
                    // The spinner is drawn on top of the photo or initial, because the Box stacks
                    // its children.
                    if (uploading) CircularProgressIndicator(strokeWidth = 2.dp,
                        modifier = Modifier.size(24.dp), color = Coral)
                }
                Spacer(Modifier.width(12.dp))
                Column {
                    Text(user.full_name, fontWeight = FontWeight.Bold, fontSize = 18.sp)
                    Text(user.phone, color = Muted)
                    Text("нажмите на круг, чтобы сменить фото", color = Faint, fontSize = 11.sp)
                }
            }
            Spacer(Modifier.height(24.dp))
            Text(
                "Подписка и история оплат",
                Modifier.clickable(onClick = onOpenSubscription).padding(vertical = 8.dp),
                color = Coral, fontWeight = FontWeight.Medium
            )
            HorizontalDivider()
            Text("Контакты и сообщения", Modifier.clickable(onClick = onExtra).padding(vertical = 8.dp),
                color = Coral, fontWeight = FontWeight.Medium)
            HorizontalDivider()
            Row(
                Modifier.fillMaxWidth().padding(vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween
            ) {
                Text("Вход по отпечатку/лицу")
                Switch(
                    checked = bioEnabled,
                    onCheckedChange = { on ->
                        // Выключение — только после подтверждения в диалоге ниже.
                        if (!on) askDisable = true
                        else activity.authState.beginReconnect { tok ->
                            if (tok != null) {
                                // The token is saved before the flag is set. bioEnabled is then
                                // read back from the store rather than forced to true.
                                BioStore.saveToken(activity, tok); BioStore.setEnabled(activity, true)
                                bioEnabled = BioStore.isEnabled(activity)
                                status = "Биометрический вход включён"
                            } else status = "Не удалось изменить — проверьте код"
                        }
                    }
                )
            }
            // Locks, session and idle tracking are cleared first. onLogout, which the caller
            // controls, runs last.
            TextButton(onClick = {
                activity.releaseAppLock(); Session.clear(); IdlePrompt.clear(); IdleLock.stop(); onLogout()
            }, content = { Text("Выйти из аккаунта", color = Danger) })
            PrivacyBlock()
            // status holds only the latest switch result and is never cleared while the screen
            // stays composed.
            if (status.isNotEmpty()) Text(status, color = Muted, fontSize = 12.sp)
            // Карточка-подсказка про PIN — только для клиентов.
            run {
                // remember is called before the is_manager check, so the slot exists for every
                // user. Its value is read once and changes only through the openReauth callback.
                val hasPin = remember { mutableStateOf(Session.hasBiometricUnlock(activity)) }
                // Managers never see this card.
                if (!user.is_manager) {
                    Column(
                        Modifier
                            .fillMaxWidth()
                            .padding(vertical = 4.dp)
                            .background(Color(0xFFFDF0EA), RoundedCornerShape(12.dp))
                            .border(1.dp, Line, RoundedCornerShape(12.dp))
                            .padding(12.dp)
                    ) {
                        Text(
                            "Защитите переписки с психологом и нутрициологом!\n" +
                                "Двойной пароль на переписках. В случае мошенничества с вашими деньгами " +
                                "ваше дело легко восстановить.",
                            color = Muted, fontSize = 12.sp
                        )
                        Spacer(Modifier.height(8.dp))
                        OutlinedButton(
                            onClick = { activity.authState.openReauth { hasPin.value = it } },
                            modifier = Modifier.fillMaxWidth(),
                            shape = RoundedCornerShape(12.dp)
                        ) {
                            Text(
                                if (hasPin.value) "PIN для биометрического входа (заменить 4 цифры)"
                                else "PIN для биометрического входа",
                                color = Coral, fontWeight = FontWeight.SemiBold
                            )
                        }
                    }
                }
            }
        }
    }
    // The sheet is composed only while photoSheet is true, so closing it here removes it from the
    // screen.
    if (photoSheet) PhotoSourceSheet(onDismiss = { photoSheet = false }) { photo ->
        photoSheet = false   // the sheet closes once a photo is picked
        // uploading is set before the coroutine starts, so the spinner appears right away.
        uploading = true
        scope.launch { uploadPhoto(photo, { avatar = it }, { uploading = it }) }
    }
    // Confirming clears BioStore and turns the switch off. Cancel or dismiss only hides the
    // dialog, so biometric sign-in stays on.
    if (askDisable) AlertDialog(
        onDismissRequest = { askDisable = false },
        confirmButton = { TextButton(onClick = {
            BioStore.clear(activity); bioEnabled = false; askDisable = false
        }) { Text("Выключить") } },
        dismissButton = { TextButton(onClick = { askDisable = false }) { Text("Отмена") } },
        title = { Text("Выключить вход по отпечатку?") },
        text = { Text("Ваше согласие на хранение данных для быстрого входа будет аннулировано.") }
    )
}
