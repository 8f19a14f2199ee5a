package online.solnevel.client.net

import kotlinx.serialization.Serializable

/** Строка мед-согласия с одним специалистом. */
@Serializable
data class MedicalConsentRow(
    val doctor_id: Int = 0,
    val doctor_name: String = "",
    val role_label: String = "",
    val scope_label: String = "",
    val state: String = "none",
    val at: String = "",
    val via: String = "",
    val signed_on: String = "",
)
