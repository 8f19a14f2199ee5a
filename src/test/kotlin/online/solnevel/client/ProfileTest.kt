/*
 * Compose tests of the profile through the full MainActivity. openProfile signs in, launches, taps
 * the profile icon and returns the scenario so a test can run code on the activity. One test
 * uploads an avatar from the gallery and compares the stored bytes with the picked ones. The other
 * starts with saved fingerprint credentials and turns the switch off through its confirmation
 * dialog.
 */
package online.solnevel.client

import android.app.Application
import android.content.Intent
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import online.solnevel.client.auth.BioStore
import online.solnevel.client.stub.CabinetStub.Companion.int
import online.solnevel.client.stub.CabinetStub.Companion.str
import online.solnevel.client.stub.DeviceKeyStore
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ProfileTest : StubTest() {
    private fun openProfile(): ActivityScenario<MainActivity> {
        signIn()
        // launch starts MainActivity; its scenario is kept for onActivity below.
        val scenario = launch()
        waitForText("Здравствуйте, Анна!")
        compose.onNodeWithContentDescription("Профиль").performClick()
        waitForText("Анна Смирнова")
        return scenario
    }

    @Test
    fun profileShowsUserAndUploadsAvatar() {
        val scenario = openProfile()
        compose.onNodeWithText("+79990000001").assertExists()
        // The avatar with the name's first letter opens the photo source sheet.
        compose.onNodeWithText("А").performClick()
        compose.onNodeWithText("Галерея").performClick()
        // 300 bytes of value 7 are the picked image, compared byte for byte after upload.
        val photo = ByteArray(300) { 7 }
        // The gallery result is handed to the running activity instance, so it is delivered inside
        // onActivity.
        scenario.onActivity { pickFromGallery(photo, it) }
        compose.waitUntil(10_000) { stub.rows("users").single { it.int("id") == 1 }.str("avatar_path").isNotEmpty() }
        // The stub keeps uploads under /files/avatar/ followed by the stored avatar_path.
        val path = "/files/avatar/" + stub.rows("users").single { it.int("id") == 1 }.str("avatar_path")
        assertArrayEquals(photo, stub.files[path])
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Галерея").fetchSemanticsNodes().isEmpty() }   // the sheet closed
    }

    @Test
    fun fingerprintSwitchTurnedOffAfterItsDialog() {
        // The keystore is installed before BioStore creates its cipher.
        DeviceKeyStore.install()
        // Credentials saved with a fresh encrypt cipher make the profile open with the switch on.
        BioStore.save(app, BioStore.encryptCipher(), "anna@example.com", "secret1", "Анна")
        openProfile()
        // onNode requires a single match, so the fingerprint switch must be the profile's only
        // toggle.
        compose.onNode(isToggleable()).assertIsOn().performClick()
        waitForText("Выключить вход по отпечатку?")
        compose.onNodeWithText("Выключить").performClick()
        compose.onNode(isToggleable()).assertIsOff()
        // Confirming turns fingerprint login off in BioStore too, not only in the switch.
        assertFalse(BioStore.isEnabled(app))
    }
}
