package online.solnevel.client

import androidx.test.core.app.ApplicationProvider
import online.solnevel.client.net.Api
import online.solnevel.client.stub.CabinetStub
import org.junit.After
import org.junit.Before

/** Starts the stand-in cabinet server with its seed data and points the app's Api at it. */
abstract class StubTest {
    lateinit var stub: CabinetStub

    @Before
    fun startStub() {
        stub = CabinetStub()
        Api.BASE = stub.start()
        Api.init(ApplicationProvider.getApplicationContext())
        Api.clearSession()
    }

    @After
    fun stopStub() = stub.shutdown()
}
