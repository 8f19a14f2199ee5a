/*
 * Holds a serializable step count and goal; missing fields decode as 0 steps and a 10000 goal.
 */
package online.solnevel.client.net

import kotlinx.serialization.Serializable

@Serializable
data class StepsData(val steps: Int = 0, val goal: Int = 10000)
