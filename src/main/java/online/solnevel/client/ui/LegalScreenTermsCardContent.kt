/*
 * Draws the user-agreement card: a title, whether and when the terms were accepted, and buttons
 * that open the terms, PEP consent and privacy pages through legalScreenOpen. While the terms are
 * unaccepted, an accept button sends ApiCrm.acceptTerms through legalScreenAct with the shared
 * error and data states. The invoke is a ColumnScope extension, so it can only be called inside a
 * column.
 */
package online.solnevel.client.ui

import android.content.Context
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import online.solnevel.client.net.ApiCrm
import online.solnevel.client.net.LegalSummary

internal class LegalScreenTermsCardContent(
    private val summary: LegalSummary,
    private val context: Context,
    private val scope: CoroutineScope,
    private val error: MutableState<String?>,
    private val data: MutableState<LegalSummary?>,
) {
    @Composable
    operator fun ColumnScope.invoke() {
            Column(Modifier.padding(14.dp)) {
                Text("Пользовательское соглашение", fontWeight = FontWeight.SemiBold)
                // A blank terms_accepted_at counts as not accepted; otherwise only its first 10
                // characters go to formatDate, and anything after them is dropped.
                Text(
                    if (summary.terms_accepted_at.isNotBlank()) "Принято ${formatDate(summary.terms_accepted_at.take(10))}"
                    else "Не принято",
                    color = MaterialTheme.colorScheme.outline,
                    fontSize = 12.sp,
                )
                Row {
                    TextButton(onClick = { legalScreenOpen(context, "/terms") }) { Text("Открыть") }
                    // This uses the same blank test as the status text, so the accept button shows
                    // exactly when the card reads as not accepted.
                    if (summary.terms_accepted_at.isBlank()) {
                        TextButton(
                            onClick = {
                                legalScreenAct(scope, error, data) { ApiCrm.acceptTerms() }
                            },
                        ) { Text("Принять") }
                    }
                }
                TextButton(onClick = { legalScreenOpen(context, "/documents/pep") }) {
                    Text("Согласие на ПЭП")
                }
                TextButton(onClick = { legalScreenOpen(context, "/privacy") }) {
                    Text("Политика обработки")
                }
            }
    }
}
