package online.solnevel.client.net

import kotlinx.serialization.Serializable

/** The client's referral code and its terms. */
@Serializable
data class ReferralInfo(
    val referral_code: String = "",
    val referee_discount_pct: Int = 0,
    val referrer_reward_pct: Int = 0,
    val referred_count: Int = 0,
)
