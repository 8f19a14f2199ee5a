// Stand-in cabinet server: session, registration, onboarding, notifications and invoice requests.
package online.solnevel.client.stub

import java.time.LocalDateTime
import online.solnevel.client.stub.CabinetStub.Companion.bool
import online.solnevel.client.stub.CabinetStub.Companion.error
import online.solnevel.client.stub.CabinetStub.Companion.int
import online.solnevel.client.stub.CabinetStub.Companion.list
import online.solnevel.client.stub.CabinetStub.Companion.obj
import online.solnevel.client.stub.CabinetStub.Companion.ok
import online.solnevel.client.stub.CabinetStub.Companion.str
import online.solnevel.client.stub.CabinetStub.Companion.with
import online.solnevel.client.stub.CabinetStub.Companion.without

object SessionRoutes {
    fun now(): String = LocalDateTime.now().withNano(0).toString()

    fun install(s: CabinetStub) {
        fun publicUser(id: Int) = s.rows("users").first { it.int("id") == id }.without("password")

        s.route("POST", "/api/cabinet/login", open = true) { c ->
            val u = s.rows("users").firstOrNull {
                it.str("email").equals(c.body.str("email"), ignoreCase = true) && it.str("password") == c.body.str("password")
            } ?: return@route error(401, "Неверная почта или пароль")
            ok(obj("ok" to true, "user" to publicUser(u.int("id")))).addHeader("Set-Cookie", s.openSession(u.int("id")))
        }
        s.route("POST", "/api/cabinet/logout", open = true) { c -> s.closeSession(c.req); ok() }
        s.route("GET", "/api/cabinet/me", open = true) { c ->
            val u = c.user
            if (u == null || (c.query("role") != null && u.str("role") != c.query("role"))) ok(obj("authenticated" to false))
            else ok(obj("authenticated" to true, "user" to publicUser(u.int("id"))))
        }
        s.route("POST", "/api/cabinet/register", open = true) { c ->
            val email = c.body.str("email").trim()
            if (email.isEmpty() || c.body.str("password").length < 6) return@route error(400, "Укажите почту и пароль не короче 6 символов")
            if (s.rows("users").any { it.str("email").equals(email, ignoreCase = true) })
                return@route error(409, "Пользователь с такой почтой уже зарегистрирован")
            val id = s.newId()
            s.rows("users") += obj(
                "id" to id, "email" to email, "password" to c.body.str("password"), "phone" to c.body.str("phone"),
                "full_name" to c.body.str("full_name"), "role" to "client", "gender" to c.body.str("gender"),
                "has_access" to false, "email_verified_at" to null, "referred_by" to c.body["referral_code"],
            )
            ok(obj("ok" to true, "user" to publicUser(id)))
        }
        s.route("POST", "/api/cabinet/forgot-password", open = true) { c ->
            val email = c.body.str("email").trim()
            if (s.rows("users").any { it.str("email").equals(email, ignoreCase = true) })
                s.rows("password_resets") += obj("email" to email, "created_at" to now())
            ok()
        }
        s.route("GET", "/api/cabinet/onboarding-status") { c -> ok(obj("needed" to !c.user!!.bool("onboarded"))) }
        s.route("POST", "/api/cabinet/onboarding") { c ->
            s.update("users", c.uid) {
                it.with("onboarded" to true, "primary_goal" to c.body["primary_goal"],
                    "target_weight" to c.body["target_weight"], "gym_weekdays" to c.body["gym_weekdays"])
            }
            ok()
        }
        s.route("POST", "/api/cabinet/avatar") { c ->
            val file = c.part("avatar") ?: return@route error(400, "Нет файла")
            val name = "${c.uid}-${s.newId()}.jpg"
            s.files["/files/avatar/$name"] = file
            s.update("users", c.uid) { it.with("avatar_path" to name) }
            ok(publicUser(c.uid))
        }
        s.route("GET", "/api/cabinet/notifications") { c -> ok(list(s.rows("notifications").filter { it.int("user_id") == c.uid })) }
        s.route("POST", "/api/cabinet/notifications/read-all") { c ->
            s.rows("notifications").filter { it.int("user_id") == c.uid }.forEach { n ->
                s.update("notifications", n.int("id")) { it.with("is_read" to true) }
            }
            ok()
        }
        s.route("GET", "/api/cabinet/unread") { c ->
            ok(obj("count" to s.rows("messages").count { it.int("receiver_id") == c.uid && !it.bool("is_read") }))
        }
        s.route("GET", "/api/cabinet/invoice-request") { c ->
            ok(s.rows("invoice_requests").lastOrNull { it.int("user_id") == c.uid } ?: obj("id" to 0))
        }
        s.route("POST", "/api/cabinet/invoice-request") { c ->
            val row = obj("id" to s.newId(), "user_id" to c.uid, "note" to c.body.str("note"), "status" to "new", "created_at" to now())
            s.rows("invoice_requests") += row
            ok(row)
        }
    }
}
