/*
 * Holds a medical flag, an optional Executor and two amounts.
 */
package online.solnevel.client.net

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so kotlinx.serialization can decode input that leaves any of them
 * out.
 */
@Serializable
data class CheckoutInfo(
    val medical: Boolean = false,
    val executor: Executor? = null,
    val amount_medical: Double = 0.0,
    val amount_platform: Double = 0.0
)
