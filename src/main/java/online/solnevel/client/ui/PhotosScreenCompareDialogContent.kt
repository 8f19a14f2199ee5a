/*
 * Builds the before-and-after comparison screen for progress photos: a top bar, optional angle
 * chips, two stacked images divided by a slider, a weight-change line and buttons that step
 * through the photos being compared. All selection state is passed in as Compose state holders
 * (angle, beforeIdx, afterIdx, split), and this composable writes to them on taps and slider
 * moves. The images it draws come from the before and after parameters, not from pool and the
 * indices, so index changes appear only through whatever supplies those parameters.
 */
package online.solnevel.client.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import online.solnevel.client.net.Api
import online.solnevel.client.net.ProgressPhoto

// ---------- Compare dialog content ----------
@Composable
internal fun CompareDialogContent(
    onDismiss: () -> Unit,
    byAngle: Map<String, List<ProgressPhoto>>,
    angle: MutableState<String>,
    before: ProgressPhoto,
    after: ProgressPhoto,
    pool: List<ProgressPhoto>,
    beforeIdx: MutableIntState,
    afterIdx: MutableIntState,
    split: MutableFloatState,
) {
    Column(Modifier.fillMaxSize()) {
        ScreenTopBar("До и после", onDismiss)
        // Angle chips appear only when there is more than one angle to choose from; tapping a chip
        // writes its key into angle.
        if (byAngle.size > 1) {
            Row(Modifier.padding(horizontal = Spacing.lg), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                byAngle.keys.forEach { a ->
                    FilterChip(
                        selected = angle.value == a,
                        onClick = { angle.value = a },
                        label = { Text(a) },
                        shape = pill,
                    )
                }
            }
        }
        // Both images fill this same clipped box with Crop scaling, so their pixels line up and
        // the divider compares matching regions.
        Box(
            Modifier
                .weight(1f)
                .fillMaxWidth()
                .padding(Spacing.lg)
                .clip(RoundedCornerShape(14.dp)),
        ) {
            // The after photo is drawn first, as the full background, so the before photo below
            // can cover it from the left edge.
            AsyncImage(
                model = Api.fileUrl(after.file_path),
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
            AsyncImage(
                model = Api.fileUrl(before.file_path),
                contentDescription = null,
                modifier = Modifier
                    .fillMaxSize()
                    .drawWithContent {
                        // Show only the left part of the "before" photo, up to the slider position
                        val cutoff = size.width * split.floatValue
                        // With split 0.3 on a 1000 px wide box, the cutoff is 300: before shows
                        // over 0 to 300 px and after shows through from 300 px on. At 0 only after
                        // is visible, and at 1 only before.
                        clipRect(0f, 0f, cutoff, size.height) {
                            this@drawWithContent.drawContent()
                        }
                    },
                contentScale = ContentScale.Crop,
            )
            Text(
                "до · ${formatDate(before.date)}",
                Modifier.align(Alignment.TopStart).background(Color.Black.copy(0.5f)).padding(6.dp),
                color = Color.White, fontSize = 11.sp,
            )
            Text(
                "после · ${formatDate(after.date)}",
                Modifier.align(Alignment.TopEnd).background(Color.Black.copy(0.5f)).padding(6.dp),
                color = Color.White, fontSize = 11.sp,
            )
        }
        Column(Modifier.padding(horizontal = Spacing.lg)) {
            // The default Slider range of 0 to 1 matches the fraction that the clip multiplies by
            // the width.
            Slider(value = split.floatValue, onValueChange = { split.floatValue = it })
            val w0 = before.weight
            val w1 = after.weight
            // The line is shown only when both photos have a weight; if either is null it is left
            // out entirely.
            if (w0 != null && w1 != null) {
                // Only a non-negative difference gets an explicit "+" below. For 80 to 78.5, d is
                // -1.5 and no plus is added.
                val d = w1 - w0
                Text(
                    "Вес: ${fmtNum(w0)} → ${fmtNum(w1)} кг (${if (d >= 0) "+" else ""}${fmtNum(d)})",
                    fontWeight = FontWeight.SemiBold,
                )
            }
            Row(
                Modifier.fillMaxWidth().padding(vertical = Spacing.md),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top,
            ) {
                // The index goes up by one but stays at most afterIdx - 1, so it remains below the
                // after index. coerceAtLeast(0) runs last and wins any conflict: with both indices
                // at 0, the result is 1 capped to -1, then raised back to 0.
                TextButton(onClick = {
                    beforeIdx.intValue = (beforeIdx.intValue + 1).coerceAtMost(afterIdx.intValue - 1).coerceAtLeast(0)
                }) { Text("← старее") }
                // The index goes down by one but stays at least beforeIdx + 1 and at most
                // pool.lastIndex. The upper cap runs last, so it wins when beforeIdx + 1 goes past
                // the end of pool.
                TextButton(onClick = {
                    afterIdx.intValue = (afterIdx.intValue - 1).coerceAtLeast(beforeIdx.intValue + 1).coerceAtMost(pool.lastIndex)
                }) { Text("новее →") }
            }
        }
    }
}
