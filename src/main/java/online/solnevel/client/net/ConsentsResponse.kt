package online.solnevel.client.net

import kotlinx.serialization.Serializable

/**
 * Consent status flags; empty when the field is absent.
 */
@Serializable
data class ConsentsResponse(
    val status: Map<String, Boolean> = emptyMap(),
)
