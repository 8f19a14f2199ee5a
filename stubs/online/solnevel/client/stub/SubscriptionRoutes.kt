// Stand-in cabinet server: tariffs, the client's subscription, payments, upsell, gifts and the
// referral card. It is a billing stand-in: every payment stays "pending" until a test's own call
// to markPaid; nothing the app sends can pay it.
package online.solnevel.client.stub

import java.time.LocalDate
import java.time.temporal.ChronoUnit
import kotlinx.serialization.json.JsonObject
import online.solnevel.client.stub.CabinetStub.Companion.bool
import online.solnevel.client.stub.CabinetStub.Companion.error
import online.solnevel.client.stub.CabinetStub.Companion.int
import online.solnevel.client.stub.CabinetStub.Companion.list
import online.solnevel.client.stub.CabinetStub.Companion.num
import online.solnevel.client.stub.CabinetStub.Companion.obj
import online.solnevel.client.stub.CabinetStub.Companion.ok
import online.solnevel.client.stub.CabinetStub.Companion.str
import online.solnevel.client.stub.CabinetStub.Companion.with

object SubscriptionRoutes {
    private fun tariff(s: CabinetStub, id: Int) = s.rows("tariffs").firstOrNull { it.int("id") == id }

    private fun active(s: CabinetStub, uid: Int) = s.rows("subscriptions")
        .lastOrNull { it.int("client_id") == uid && it.str("status") == "active" }

    /** Gives the client the tariff for the months from today, or past the end of the one they have. */
    private fun grant(s: CabinetStub, uid: Int, tariff: JsonObject, months: Int): JsonObject {
        val from = maxOf(active(s, uid)?.str("end_date")?.let(LocalDate::parse) ?: LocalDate.now(), LocalDate.now())
        val row = obj("id" to s.newId(), "client_id" to uid, "tariff_id" to tariff.int("id"), "tariff_name" to tariff.str("name"),
            "status" to "active", "start_date" to LocalDate.now().toString(), "end_date" to from.plusMonths(months.toLong()).toString())
        s.rows("subscriptions") += row
        s.update("users", uid) { it.with("has_access" to true) }
        return row
    }

    /** The test's own call: the payment provider reports the payment as paid. */
    fun markPaid(s: CabinetStub, paymentId: String) {
        val p = s.rows("payments").first { it.str("payment_id") == paymentId }
        s.rows("payments").replaceAll { if (it === p) it.with("status" to "succeeded") else it }
        val t = tariff(s, p.int("tariff_id"))!!
        if (p.str("kind") == "gift") s.rows("gift_codes") += obj("id" to s.newId(), "code" to "GIFT-${s.newId()}",
            "buyer_id" to p.int("user_id"), "tariff_id" to t.int("id"), "tariff_name" to t.str("name"),
            "months" to p.int("months"), "amount" to p["amount"], "status" to "paid", "created_at" to LocalDate.now().toString())
        else grant(s, p.int("user_id"), t, p.int("months"))
    }

    fun install(s: CabinetStub) {
        fun months(c: CabinetStub.Call) = c.query("months")?.toIntOrNull()?.coerceIn(1, 12) ?: 1
        fun payment(c: CabinetStub.Call, t: JsonObject, kind: String): JsonObject {
            val n = months(c)
            // An upgrade from an active cheaper tariff costs the difference, as /upsell offers it.
            val cur = active(s, c.uid)?.let { tariff(s, it.int("tariff_id")) }?.takeIf { kind == "subscription" && it.num("price") < t.num("price") }
            val price = if (cur != null) (t.num("price") - cur.num("price")) * n
                else if (n >= 3 && t.num("price_quarter") > 0) t.num("price_quarter") * n / 3 else t.num("price") * n
            val promo = c.query("promo_code")
            val discount = if (promo != null && s.rows("users").any { it.str("referral_code") == promo }) 10 else 0
            val id = "pay_${s.newId()}"
            s.rows("payments") += obj("payment_id" to id, "user_id" to c.uid, "tariff_id" to t.int("id"), "months" to n,
                "kind" to kind, "promo_code" to promo, "amount" to price * (100 - discount) / 100, "status" to "pending")
            return obj("ok" to true, "payment_id" to id, "confirmation_url" to "https://pay.example/confirm/$id")
        }

        s.route("GET", "/api/cabinet/tariffs") { _ -> ok(list(s.rows("tariffs"))) }
        s.route("GET", "/api/cabinet/my-subscription") { c ->
            val sub = active(s, c.uid) ?: return@route error(404, "Нет подписки")
            ok(sub.with("days_left" to ChronoUnit.DAYS.between(LocalDate.now(), LocalDate.parse(sub.str("end_date")))))
        }
        s.route("GET", "/api/cabinet/pay/enabled") { _ -> ok(obj("enabled" to true)) }
        s.route("GET", "/api/cabinet/pay/(\\d+)/executor") { c ->
            val t = tariff(s, c.groups[0].toInt()) ?: return@route error(404, "Тариф не найден")
            ok(obj("medical" to t.bool("medical"), "executor" to if (t.bool("medical")) s.rows("executors").firstOrNull() else null,
                "amount_medical" to t.num("medical_price"), "amount_platform" to t.num("price") - t.num("medical_price")))
        }
        s.route("POST", "/api/cabinet/pay/(\\d+)") { c ->
            val t = tariff(s, c.groups[0].toInt())?.takeIf { it.num("price") > 0 } ?: return@route error(404, "Тариф не найден")
            if (t.bool("medical") && c.query("accept_offer") != "1") return@route error(409, "Примите оферту врача")
            ok(payment(c, t, "subscription"))
        }
        s.route("GET", "/api/cabinet/pay/check/(.+)") { c ->
            val p = s.rows("payments").firstOrNull { it.str("payment_id") == c.groups[0] && it.int("user_id") == c.uid }
                ?: return@route error(404, "Платёж не найден")
            ok(obj("status" to p.str("status")))
        }
        s.route("GET", "/api/cabinet/upsell") { c ->
            val sub = active(s, c.uid) ?: return@route ok(obj())
            val cur = tariff(s, sub.int("tariff_id")) ?: return@route ok(obj())
            val up = s.rows("tariffs").filter { it.num("price") > cur.num("price") }.minByOrNull { it.num("price") } ?: return@route ok(obj())
            ok(obj("current_tariff_name" to cur.str("name"), "tariff_id" to up.int("id"), "tariff_name" to up.str("name"),
                "price" to up.num("price"), "extra_price" to up.num("price") - cur.num("price"), "adds" to listOf("ведение врача")))
        }
        s.route("POST", "/api/cabinet/gift/(\\d+)") { c ->
            val t = tariff(s, c.groups[0].toInt())?.takeIf { it.num("price") > 0 } ?: return@route error(404, "Тариф не найден")
            ok(payment(c, t, "gift"))
        }
        s.route("GET", "/api/cabinet/gift/my") { c -> ok(list(s.rows("gift_codes").filter { it.int("buyer_id") == c.uid })) }
        s.route("POST", "/api/cabinet/gift/redeem") { c ->
            val code = s.rows("gift_codes").firstOrNull { it.str("code").equals(c.query("code").orEmpty().trim(), ignoreCase = true) && it.str("status") == "paid" }
                ?: return@route error(404, "Код не найден или уже использован")
            s.rows("gift_codes").replaceAll { if (it === code) it.with("status" to "redeemed", "redeemed_by" to c.uid) else it }
            val sub = grant(s, c.uid, tariff(s, code.int("tariff_id"))!!, code.int("months"))
            ok(obj("ok" to true, "tariff_name" to sub.str("tariff_name"), "end_date" to sub.str("end_date")))
        }
        s.route("GET", "/api/cabinet/my-referral") { c ->
            // A client without a code gets one of their own the first time, and keeps it.
            val code = c.user!!.str("referral_code").ifEmpty {
                "REF${s.newId()}".also { code -> s.update("users", c.uid) { it.with("referral_code" to code) } }
            }
            ok(obj("referral_code" to code, "referee_discount_pct" to 10, "referrer_reward_pct" to 10,
                "referred_count" to s.rows("users").count { it.str("referred_by") == code }))
        }
    }
}
