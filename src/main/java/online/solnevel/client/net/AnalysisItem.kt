package online.solnevel.client.net

import kotlinx.serialization.Serializable

/** A lab analysis of the catalog. */
@Serializable
data class AnalysisItem(
    val id: Int,
    val name: String = "",
)
