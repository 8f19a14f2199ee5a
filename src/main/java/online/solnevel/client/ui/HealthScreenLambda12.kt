package online.solnevel.client.ui

import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

@Suppress("ktlint:standard:function-naming")
internal object HealthScreenLambda12 {
  @Composable
  operator fun LazyItemScope.invoke() {
    // The spacer comes first so the disclaimer text sits apart from the content placed before this
    // item.
    Spacer(Modifier.height(Spacing.sm))
    MutedText("Отображённые данные не являются медицинской интерпретацией. Оценка результатов — исключительно врачом. Референс — по бланку лаборатории.")
    MutedText("Нажмите на показатель, чтобы увидеть динамику. Вопросы о результатах задавайте врачу в чате.")
  }
}
