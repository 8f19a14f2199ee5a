package online.solnevel.client.net

import kotlinx.serialization.Serializable

/** A question of an intake section; type is "choice", "number", "textarea" or plain text. */
@Serializable
data class IntakeField(
    val code: String,
    val label: String = "",
    val type: String = "text",
    val options: List<String> = emptyList(),
    val share_trainer: Boolean = false,
)
