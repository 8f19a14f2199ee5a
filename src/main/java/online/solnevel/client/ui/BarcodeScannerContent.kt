/*
 * Fills the screen with either a live camera preview that scans barcodes or a text explaining that
 * camera access is missing. A close button sits on top in both cases. Permission is read from a
 * MutableState, so granting it later makes Compose redraw this screen with the preview.
 */
package online.solnevel.client.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Контент экрана сканирования: превью камеры со сканером или заглушка, если нет доступа. */
@Composable
internal fun BarcodeScannerContent(
    onResult: (String) -> Unit,
    onDismiss: () -> Unit,
    hasCameraPermission: MutableState<Boolean>
) {
    // Box draws its children in order, so later ones appear above earlier ones.
    Box(modifier = Modifier.fillMaxSize()) {
        if (hasCameraPermission.value) {
            // Each decoded barcode goes straight to onResult; this screen does not filter or store
            // it.
            CameraPreviewWithScanner(onResult = onResult)
            // White hint text is drawn over the bottom of the preview.
            Text(
                "Наведите камеру на штрих-код продукта",
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .padding(24.dp),
                color = Color.White,
                fontSize = 14.sp
            )
        } else {
            Text(
                "Нет доступа к камере. Разрешите доступ в настройках приложения.",
                modifier = Modifier
                    .align(Alignment.Center)
                    .padding(24.dp),
                color = Color.White
            )
        }
        // Declared last, so it draws above both branches and can always dismiss the screen.
        IconButton(
            onClick = onDismiss,
            modifier = Modifier
                .align(Alignment.TopEnd)
                .padding(12.dp)
        ) { Icon(Icons.Filled.Close, "Закрыть", tint = Color.White) }
    }
}
