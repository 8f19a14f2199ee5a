package online.solnevel.client.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

@Suppress("ktlint:standard:function-naming")
internal object HealthScreenLambda15 {
  @Composable
  operator fun LazyItemScope.invoke() {
    // Section header for the providers serving the user.
    BlockTitle("Кто оказывает вам услуги")
  }
}
