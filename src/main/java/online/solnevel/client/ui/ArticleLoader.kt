/*
 * Fetches the knowledge-base article for one link and publishes it through a shared Compose state
 * holder.
 */
package online.solnevel.client.ui

import androidx.compose.runtime.MutableState
import online.solnevel.client.net.ApiCrm
import online.solnevel.client.net.KbArticle
import online.solnevel.client.net.KbLink

internal class ArticleLoader(private val link: KbLink, private val article: MutableState<KbArticle?>) {
    /**
     * Runs in a coroutine, and each call replaces any earlier value, with null when the request
     * fails.
     */
    suspend fun load() {
        // A failed request leaves the article unset
        article.value = runCatching { ApiCrm.kbArticle(link.id) }.getOrNull()
    }
}
