package online.solnevel.client.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Suppress("ktlint:standard:function-naming")
internal object HealthScreenLambda17 {
  @Composable
  operator fun RowScope.invoke() {
    // The RowScope receiver is unused. It only lets this text fill a row-scoped content slot.
    Text("Закрыть")
  }
}
