package online.solnevel.client.ui

import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

@Suppress("ktlint:standard:function-naming")
internal object HealthScreenLambda16 {
  @Composable
  operator fun LazyItemScope.invoke() {
    // This item only adds vertical space of Spacing.xxl height.
    Spacer(Modifier.height(Spacing.xxl))
  }
}
