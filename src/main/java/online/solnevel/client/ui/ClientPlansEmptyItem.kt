/*
 * Shows the empty-plan message as a single lazy list item, with a button that calls
 * onBookConsultation.
 */
package online.solnevel.client.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

@Composable
fun LazyItemScope.ClientPlansEmptyItem(onBookConsultation: () -> Unit) {
    // fillParentMaxSize sizes the box to the list's viewport, not the item, so the message centers
    // on screen.
    Box(
        Modifier.fillParentMaxSize(),
        contentAlignment = Alignment.Center,
    ) {
        EmptyState(
            "📋",
            "Назначений пока нет",
            "Как только пройдёт первая консультация, тренер и врач соберут для вас индивидуальный план — он появится здесь",
            actionLabel = "Записаться на консультацию",
            actionHint = "Первая консультация — бесплатно",
            onAction = onBookConsultation,
        )
    }
}
