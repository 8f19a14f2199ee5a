package online.solnevel.client.net

import kotlinx.serialization.Serializable

/** Server feature flags of the user; video follows AppFeatures' default when absent. */
@Serializable
data class Features(
    val video: Boolean = true,
)
