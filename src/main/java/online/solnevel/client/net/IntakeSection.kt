package online.solnevel.client.net

import kotlinx.serialization.Serializable

/** A section of the intake questionnaire; a medical one is seen only by the doctor. */
@Serializable
data class IntakeSection(
    val code: String,
    val title: String = "",
    val medical: Boolean = false,
    val fields: List<IntakeField> = emptyList(),
)
