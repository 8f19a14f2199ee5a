package online.solnevel.client.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

@Suppress("ktlint:standard:function-naming")
internal object HealthScreenLambda11 {
  @Composable
  operator fun LazyItemScope.invoke() {
    MutedText("Анализы пока не внесены. Их добавит врач после того, как вы сдадите и пришлёте бланк.")
  }
}
