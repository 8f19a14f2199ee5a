package online.solnevel.client.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

@Suppress("ktlint:standard:function-naming")
internal object HealthScreenLambda14 {
  @Composable
  operator fun LazyItemScope.invoke() {
    // Section header for specialists' materials.
    BlockTitle("Материалы от специалистов")
  }
}
