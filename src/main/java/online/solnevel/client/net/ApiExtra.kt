/*
 * Each call sends a cabinet request through Api.rawPublic, passing its query parameters inside the
 * path string, and decodes the returned JSON text with Api.json into a response type.
 */
package online.solnevel.client.net

import java.net.URLEncoder
import kotlinx.serialization.builtins.ListSerializer

/**
 * Дополнительные cabinet-эндпоинты для платежей с промокодом, реферальной
 * программы, подарков и т.п.
 */
object ApiExtra {

    // ── Оплата тарифа с промокодом ─────────────────────────────────────────
    suspend fun createPaymentWithPromo(
        tariffId: Int,
        months: Int,
        promoCode: String,
        acceptOffer: Boolean = false,
    ): PayResponse {
        // Every piece begins with "&" because "?months=" already opens the query; with a blank
        // promo and no offer q stays empty, while promo "A B" with acceptOffer gives
        // "&promo_code=A+B&accept_offer=1".
        val q = buildString {
            if (promoCode.isNotBlank()) append("&promo_code=").append(URLEncoder.encode(promoCode, "UTF-8"))
            if (acceptOffer) append("&accept_offer=1")
        }
        return Api.json.decodeFromString(
            PayResponse.serializer(),
            Api.rawPublic("POST", "/api/cabinet/pay/$tariffId?months=$months$q")
        )
    }

    // ── Реферальная программа ───────────────────────────────────────────────
    suspend fun myReferral(): ReferralInfo =
        Api.json.decodeFromString(
            ReferralInfo.serializer(),
            Api.rawPublic("GET", "/api/cabinet/my-referral")
        )

    // ── Подарочные тарифы ───────────────────────────────────────────────────
    suspend fun buyGift(tariffId: Int, months: Int): PayResponse =
        Api.json.decodeFromString(
            PayResponse.serializer(),
            Api.rawPublic("POST", "/api/cabinet/gift/$tariffId?months=$months")
        )

    /**
     * The body must be a JSON array; each element is decoded as a GiftCode.
     */
    suspend fun myGiftCodes(): List<GiftCode> =
        Api.json.decodeFromString(
            ListSerializer(GiftCode.serializer()),
            Api.rawPublic("GET", "/api/cabinet/gift/my")
        )

    suspend fun redeemGift(code: String): GiftRedeemResult {
        // Encoding keeps characters such as "&" or "=" inside the code from splitting the query.
        val encoded = URLEncoder.encode(code, "UTF-8")
        return Api.json.decodeFromString(
            GiftRedeemResult.serializer(),
            Api.rawPublic("POST", "/api/cabinet/gift/redeem?code=$encoded")
        )
    }
}
