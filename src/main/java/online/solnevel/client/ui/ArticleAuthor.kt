/*
 * Shows an article's author as muted text below a medium vertical gap, as part of one lazy list
 * item.
 */
package online.solnevel.client.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import online.solnevel.client.net.KbArticle

@Composable
private fun LazyItemScope.ArticleAuthor(article: KbArticle) {
    Spacer(Modifier.height(Spacing.md))
    MutedText("Автор: ${article.author_name}")
}
