/*
 * Shows one progress photo as a cropped 3:4 tile with a dark caption strip over its lower edge.
 * The image loads asynchronously from the URL built from the photo's file path. A tap writes the
 * photo into the shared viewing state, which hidePhotoAndReload clears after hiding a photo.
 */
package online.solnevel.client.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import online.solnevel.client.net.Api
import online.solnevel.client.net.ProgressPhoto

/** One tile of the photo grid: the image with a caption of date, angle and weight; a tap opens the photo. */
@Composable
internal fun LazyGridItemScope.PhotoGridItem(
    list: List<ProgressPhoto>,
    viewing: MutableState<ProgressPhoto?>,
    i: Int,
) {
    // i must be a valid index into list, or this throws.
    val photo = list[i]
    // Clip comes before clickable so the press ripple stays inside the rounded corners; a ratio of
    // 0.75 makes a 120dp-wide tile 160dp tall.
    Box(
        Modifier
            .aspectRatio(0.75f)
            .clip(RoundedCornerShape(10.dp))
            .clickable { viewing.value = photo }
    ) {
        AsyncImage(
            model = Api.fileUrl(photo.file_path),
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop,
        )
        // Drawn after the image in the Box, so it lies on top; the 45% black keeps the white text
        // readable over any photo.
        Column(
            Modifier
                .align(Alignment.BottomStart)
                .fillMaxWidth()
                .background(Color.Black.copy(alpha = 0.45f))
                .padding(4.dp)
        ) {
            Text(
                formatDate(photo.date),
                color = Color.White,
                fontSize = 10.sp,
                fontWeight = FontWeight.Bold,
            )
            // An angle missing from ANGLES adds nothing and a null weight adds no weight part, so
            // a photo with neither gets an empty line.
            Text(
                (ANGLES.toMap()[photo.angle] ?: "") + (photo.weight?.let { w -> " · ${fmtNum(w)} кг" } ?: ""),
                color = Color.White,
                fontSize = 10.sp,
            )
        }
    }
}
