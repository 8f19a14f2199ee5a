package online.solnevel.client.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

@Suppress("ktlint:standard:function-naming")
internal object HealthScreenLambda13 {
  @Composable
  operator fun LazyItemScope.invoke() {
    // Section header for appointment records. The receiver is unused but needed to fit a
    // LazyItemScope slot.
    BlockTitle("Записи приёмов")
  }
}
