/*
 * Shows an article's summary in semibold text inside a lazy list item.
 */
package online.solnevel.client.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import online.solnevel.client.net.KbArticle

@Composable
private fun LazyItemScope.ArticleSummary(article: KbArticle) {
    Text(article.summary, fontWeight = FontWeight.SemiBold)
    // The small gap comes after the summary, separating it from whatever the same item emits next.
    Spacer(Modifier.height(Spacing.sm))
}
