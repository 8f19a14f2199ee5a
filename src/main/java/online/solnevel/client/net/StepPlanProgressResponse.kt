/*
 * Serializable response pairing daily progress entries with quota buckets, where either list
 * decodes as empty when missing.
 */
package online.solnevel.client.net

import kotlinx.serialization.Serializable

@Serializable
data class StepPlanProgressResponse(
    val daily: List<StepPlanProgressEntry> = emptyList(),
    val quota: List<StepPlanQuotaBucket> = emptyList(),
)
