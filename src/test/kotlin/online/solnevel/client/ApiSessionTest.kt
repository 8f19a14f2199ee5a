package online.solnevel.client

import kotlinx.coroutines.runBlocking
import online.solnevel.client.net.Api
import online.solnevel.client.net.ApiException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ApiSessionTest : StubTest() {

    @Test
    fun loginOpensSessionAndLogoutEndsIt() = runBlocking {
        assertFalse(Api.me().authenticated)
        val r = Api.login("anna@example.com", "secret1")
        assertTrue(r.ok)
        val me = Api.me()
        assertTrue(me.authenticated)
        assertEquals("Анна Смирнова", me.user?.full_name)
        assertEquals("client", me.user?.role)
        Api.logout()
        Api.clearSession()
        assertFalse(Api.me().authenticated)
    }

    @Test
    fun wrongPasswordIsRefusedWithServerMessage() = runBlocking {
        try {
            Api.login("anna@example.com", "wrong")
            fail("login must be refused")
        } catch (e: ApiException) {
            assertEquals(401, e.code)
            assertEquals("Неверная почта или пароль", e.message)
        }
        assertFalse(Api.me().authenticated)
    }
}
