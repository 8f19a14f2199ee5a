package online.solnevel.client.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import online.solnevel.client.net.KbArticle

// Alert showing an article's title, with summary, body and author in a height-capped list.
@Composable
fun ArticleDialog(a: KbArticle, onDismiss: () -> Unit) {
    // Outside taps and the close button share one dismiss callback.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { with(HealthScreenLambda17) { invoke() } } },
        title = { Text(a.title) },
        text = {
            LazyColumn(Modifier.heightIn(max = 460.dp)) {
                // Whitespace-only summaries count as blank.
                if (a.summary.isNotBlank()) item { Text(a.summary, style = MaterialTheme.typography.bodyMedium) }
                // The spacer shares the body's item, so the gap appears even when the summary is
                // skipped.
                item { Spacer(Modifier.height(10.dp)); HealthMarkdown(a.body) }
                // A blank author hides the whole line, role included, which otherwise reads "—
                // name (role)", or "— name" when the role is blank.
                if (a.author_name.isNotBlank()) item {
                    Spacer(Modifier.height(8.dp))
                    Text(
                        "— " + a.author_name + if (a.author_role.isNotBlank()) " (${a.author_role})" else "",
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
            }
        },
    )
}
