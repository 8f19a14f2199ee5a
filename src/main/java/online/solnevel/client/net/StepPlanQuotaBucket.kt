package online.solnevel.client.net

import kotlinx.serialization.Serializable

/**
 * Days hit against the day quota of a step plan assignment within one period.
 */
@Serializable
data class StepPlanQuotaBucket(
    val assignment_id: Int = 0,
    val label: String = "",
    val period_start: String = "",
    val period_end: String = "",
    val days_hit: Int = 0,
    val quota_days: Int = 0,
    val is_complete: Boolean = false,
)
