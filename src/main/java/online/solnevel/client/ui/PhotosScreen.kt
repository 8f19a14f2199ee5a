/*
 * Shows the user's progress photos, but only after a separate consent for them has been given. On
 * first entry it reads the progress_photo consent and loads the photo list. It shows a skeleton
 * until both are known, then a consent card if consent is missing, otherwise a three-column grid
 * with angle chips and an add button. Uploads, hides and deletes call ApiCrm in the screen's
 * coroutine scope and then refresh the list through reload. PhotoViewer opens one photo full
 * screen with a delete confirmation, and CompareDialog chooses the before and after photos passed
 * to CompareDialogContent.
 */
package online.solnevel.client.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddAPhoto
import androidx.compose.material.icons.filled.Compare
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import java.time.LocalDate
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import coil.compose.AsyncImage
import kotlinx.coroutines.launch
import online.solnevel.client.net.Api
import online.solnevel.client.net.ApiCrm
import online.solnevel.client.net.ProgressPhoto

/**
 * Each pair is the angle value sent on upload and compared with the chip state, followed by its
 * on-screen label; the default "front" selection must match one of the values.
 */
internal val ANGLES = listOf("front" to "Фронт", "side" to "Профиль", "back" to "Спина")

/** Фото прогресса: отдельное согласие → сетка ракурсов → сравнение «было/стало». */
@Composable
fun PhotosScreen(onBack: () -> Unit) {
    // Null means the consent has not been read yet; it drives the skeleton together with a null
    // photo list.
    var consent by remember { mutableStateOf<Boolean?>(null) }
    // Kept as a MutableState rather than a delegate so the reload extension can assign it from
    // coroutines.
    val photos = remember { mutableStateOf<List<ProgressPhoto>?>(null) }
    // Only chooses the angle for the next upload; the grid below lists every photo whatever angle
    // is selected.
    var angle by remember { mutableStateOf("front") }
    var picking by remember { mutableStateOf(false) }
    var uploading by remember { mutableStateOf(false) }
    var viewing by remember { mutableStateOf<ProgressPhoto?>(null) }
    var comparing by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf("") }
    val scope = rememberCoroutineScope()
    val onTick = rememberTick()

    LaunchedEffect(Unit) {
        // A failed request or a missing key both count as no consent, so the consent card replaces
        // the skeleton instead of waiting forever.
        consent = runCatching { ApiCrm.consents()["progress_photo"] == true }.getOrDefault(false)
        // With the Unit key, this runs once each time the screen enters composition.
        photos.reload()
    }

    Scaffold(
        topBar = { ScreenTopBar("Фото прогресса", onBack, actions = {
            if (!photos.value.isNullOrEmpty()) IconButton(onClick = { comparing = true }) { Icon(Icons.Default.Compare, "Сравнить") }
        }) },
    ) { pad ->
        val c = consent
        val list = photos.value
        // This return only leaves the Scaffold content lambda, so the picker, viewer and compare
        // dialogs below are still composed.
        if (c == null || list == null) { SkeletonList(Modifier.padding(pad)); return@Scaffold }

        if (!c) {
            PhotoConsentCard(Modifier.padding(pad)) {
                scope.launch {
                    runCatching {
                        // Consent flips to true only after the grant call returns, so a failure
                        // leaves the card in place and shows a toast.
                        ApiCrm.grantConsents(listOf("progress_photo"))
                        consent = true
                    }.onFailure { uiToast("Не удалось записать согласие") }
                }
            }
            return@Scaffold
        }

        LazyVerticalGrid(
            columns = GridCells.Fixed(3), contentPadding = PaddingValues(Spacing.lg),
            verticalArrangement = Arrangement.spacedBy(6.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            modifier = Modifier.fillMaxSize().padding(pad),
        ) {
            // A header spanning all three columns holds the chips, the add button and the last
            // error.
            item(span = { GridItemSpan(3) }) {
                Column {
                    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                        ANGLES.forEach { (v, l) ->
                            FilterChip(angle == v, { angle = v }, { Text(l) }, Modifier.padding(end = 6.dp))
                        }
                        Spacer(Modifier.weight(1f))
                        // Disabled during an upload so a second upload cannot start in parallel.
                        Button(onClick = { picking = true }, enabled = !uploading) {
                            Icon(Icons.Default.AddAPhoto, null); Spacer(Modifier.width(4.dp))
                            Text(if (uploading) "…" else "Добавить")
                        }
                    }
                    if (error.isNotBlank()) ErrorText(error)
                }
            }
            // The empty state is added as an extra full-width item, and items(0) below then adds
            // nothing.
            if (list.isEmpty()) {
                item(span = { GridItemSpan(3) }) {
                    EmptyState("📷", "Пока нет фото", "Добавьте первое — отслеживайте прогресс с Demo App.")
                }
            }
            items(list.size) { i ->
                val p = list[i]
                AsyncImage(
                    model = Api.fileUrl(p.file_path), contentDescription = null,
                    contentScale = ContentScale.Crop,
                    modifier = Modifier.aspectRatio(0.75f).clickable { viewing = p },
                )
            }
        }
    }

    if (picking) PhotoSourceSheet(
        onDismiss = { picking = false },
        onPicked = { data ->
            picking = false; uploading = true; error = ""
            scope.launch {
                // LocalDate.toString gives an ISO date such as 2024-05-01. onTick runs inside the
                // same runCatching, so if it throws, the upload is reported as failed.
                runCatching { ApiCrm.uploadPhoto(data.bytes, data.fileName, angle, LocalDate.now().toString(), ""); onTick() }
                    .onSuccess { photos.reload() }.onFailure { error = "не удалось загрузить фото" }
                // Reset after success or failure so the add button is enabled again.
                uploading = false
            }
        },
    )

    // Hide and delete record an error if they fail, but they still close the viewer and reload the
    // list either way.
    viewing?.let { p ->
        PhotoViewer(p, onDismiss = { viewing = null },
            onHide = { scope.launch { runCatching { ApiCrm.hidePhoto(p.id, true) }.onFailure { error = "не удалось скрыть фото" }; viewing = null; photos.reload() } },
            onDelete = { scope.launch { runCatching { ApiCrm.deletePhoto(p.id) }.onFailure { error = "не удалось удалить фото" }; viewing = null; photos.reload() } },
        )
    }

    // The compare action appears only when the list is non-empty, which CompareDialog relies on
    // when it calls list.first().
    if (comparing) photos.value?.let { CompareDialog(it) { comparing = false } }
}

/**
 * Any failure replaces the list with an empty one, so the screen shows the empty state instead of
 * staying on the skeleton.
 */
internal suspend fun MutableState<List<ProgressPhoto>?>.reload() { value = runCatching { ApiCrm.photos() }.getOrElse { emptyList() } }

@Composable
private fun PhotoConsentCard(mod: Modifier, onConsent: () -> Unit) {
    Column(mod.fillMaxSize().padding(Spacing.xl), horizontalAlignment = Alignment.CenterHorizontally) {
        Text("📸", fontSize = 56.sp)
        Spacer(Modifier.height(Spacing.md))
        Text("Нужно отдельное согласие", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(Spacing.md))
        Text(
            "Фото тела хранятся в вашей карте и видны вашим специалистам. По просьбе врача их нельзя загрузить «просто так» — только с отдельного согласия. " +
                "Снимок можно скрыть или удалить в любой момент.",
            color = MaterialTheme.colorScheme.outline, style = MaterialTheme.typography.bodyMedium,
        )
        Spacer(Modifier.height(Spacing.xl))
        PrimaryButton("Даю согласие на фото прогресса", true, onClick = onConsent)
    }
}

@Composable
private fun PhotoViewer(p: ProgressPhoto, onDismiss: () -> Unit, onHide: () -> Unit, onDelete: () -> Unit) {
    var confirmDel by remember { mutableStateOf(false) }
    // Turning off the platform default width lets the black viewer fill the whole screen.
    Dialog(onDismiss, DialogProperties(usePlatformDefaultWidth = false)) {
        Column(Modifier.fillMaxSize().background(Color.Black), horizontalAlignment = Alignment.Start) {
            AsyncImage(
                model = Api.fileUrl(p.file_path), contentDescription = null,
                modifier = Modifier.weight(1f).fillMaxWidth(), contentScale = ContentScale.Fit,
            )
            Row(Modifier.fillMaxWidth().padding(Spacing.md), horizontalArrangement = Arrangement.SpaceBetween) {
                Column(horizontalAlignment = Alignment.Start) {
                    Text(formatDate(p.date), color = Color.White, fontWeight = FontWeight.Bold)
                    p.weight?.let { Text("${fmtNum(it)} кг", color = Color.White.copy(.8f)) }
                }
                Row {
                    TextButton(onHide) { Text("Скрыть") }
                    TextButton({ confirmDel = true }) { Text("Удалить", color = MaterialTheme.colorScheme.error) }
                    TextButton(onDismiss) { Text("Закрыть") }
                }
            }
        }
    }
    // The confirmation is composed beside the Dialog and stacks above it; onDelete runs only from
    // its confirm button.
    if (confirmDel) AlertDialog(
        onDismissRequest = { confirmDel = false },
        title = { Text("Удалить фото?") },
        text = { Text("Снимок удалится из карты без возможности восстановления.") },
        confirmButton = { TextButton({ confirmDel = false; onDelete() }) { Text("Удалить", color = MaterialTheme.colorScheme.error) } },
        dismissButton = { TextButton({ confirmDel = false }) { Text("Отмена") } },
    )
}

@Composable
private fun CompareDialog(list: List<ProgressPhoto>, onDismiss: () -> Unit) {
    // Only angles with at least two photos can be compared: with front ×3 and side ×1, byAngle
    // holds just the front entry.
    val byAngle = list.groupBy { it.angle }.filterValues { it.size >= 2 }
    // If no angle has two photos, it falls back to the first photo's angle, and the pool becomes
    // the whole list.
    val angle = remember { mutableStateOf(byAngle.keys.firstOrNull() ?: list.first().angle) }
    // Sorted by date so that index 0 is the oldest photo and lastIndex the newest.
    val pool = (byAngle[angle.value] ?: list).sortedBy { it.date }
    // Keyed by angle, so switching angles resets the before photo to the oldest in the new pool.
    val beforeIdx = remember(angle.value) { mutableIntStateOf(0) }
    // Also keyed by angle; starts at the newest photo, so a single-photo pool compares that photo
    // with itself.
    val afterIdx = remember(angle.value) { mutableIntStateOf(pool.lastIndex) }
    // Not keyed, so the divider keeps its position when the angle changes.
    val split = remember { mutableFloatStateOf(0.5f) }
    // coerceIn clamps a stale index if the pool shrinks while the angle stays the same, for
    // example a remembered 4 with three photos reads index 2.
    val before = pool[beforeIdx.intValue.coerceIn(0, pool.lastIndex)]
    val after = pool[afterIdx.intValue.coerceIn(0, pool.lastIndex)]

    Dialog(onDismiss, DialogProperties(usePlatformDefaultWidth = false)) {
        Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
            CompareDialogContent(onDismiss, byAngle, angle, before, after, pool, beforeIdx, afterIdx, split)
        }
    }
}
