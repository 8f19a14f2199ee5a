/*
 * Renders an article's body text in the theme's medium body style inside a lazy list item, with no
 * spacing of its own.
 */
package online.solnevel.client.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import online.solnevel.client.net.KbArticle

@Composable
private fun LazyItemScope.ArticleBody(article: KbArticle) {
    Text(article.body, style = MaterialTheme.typography.bodyMedium)
}
