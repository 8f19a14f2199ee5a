/*
 * Compose tests of the food diary against the seeded stub. open signs in, renders the screen and
 * waits for a seeded entry, so each test starts with the day loaded. The tests cover totals, the
 * norm and the shopping list, adding an entry through product search with gram-scaled nutrients,
 * and barcode scanning with and without camera permission. They also cover deleting an entry, and
 * how fast typing and a blank name are handled. The scan test swaps the global barcodeCamera for a
 * lambda that reports one code at once.
 */
package online.solnevel.client

import android.Manifest
import android.app.Application
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.text.AnnotatedString
import androidx.test.core.app.ApplicationProvider
import online.solnevel.client.stub.CabinetStub.Companion.str
import online.solnevel.client.ui.BarcodeCamera
import online.solnevel.client.ui.FoodDiaryScreen
import online.solnevel.client.ui.HTTheme
import online.solnevel.client.ui.barcodeCamera
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FoodDiaryTest : StubTest() {
    private fun open() {
        signIn()
        compose.setContent { HTTheme { FoodDiaryScreen {} } }
        waitForText("Овсянка на молоке")
    }

    @Test
    fun daysEntriesTotalsAndNormShown() {
        open()
        compose.onNodeWithText("Суп и салат").assertExists()
        compose.onNodeWithText("Итого: 770 ккал").assertExists()
        waitForText("Норма на день")
        // Only the eaten part is matched, so the test does not depend on the norm's value.
        compose.onNodeWithText("770 / ", substring = true).assertExists()
        compose.onNodeWithText("🛒 Список покупок · 2").performClick()
        compose.onNodeWithText("Куриная грудка — 600 г").assertExists()
    }

    @Test
    fun entryAddedThroughSearchWithGramsComputesNutrients() {
        open()
        compose.onNodeWithText("Добавить").performClick()
        // onLast picks the last of the several nodes that carry this meal name.
        compose.onAllNodesWithText("Обед").onLast().performClick()
        // The field is cleared so that 150 replaces whatever it held instead of extending it.
        field("г").performTextClearance()
        field("г").performTextInput("150")
        // Four letters are typed, enough for results; the short-search test shows that two bring
        // none.
        field("Например: гречка").performTextInput("греч")
        waitForText("Гречка отварная — 110 ккал/100 г")
        compose.onNodeWithText("Гречка отварная — 110 ккал/100 г").performClick()
        compose.onNodeWithText("Сохранить").performClick()
        compose.waitUntil(10_000) { stub.rows("food_entries").any { it.str("content") == "Гречка отварная, 150 г" } }
        val row = stub.rows("food_entries").last()
        assertEquals("lunch", row.str("meal_type"))
        // Nutrients are per 100 g scaled by 150/100: 110 kcal × 1.5 = 165, and protein and carbs
        // follow the same 1.5 factor from the product's per-100 g values.
        assertEquals("165", row["calories"].toString())
        assertEquals("6.3", row["protein"].toString())
        assertEquals("32.0", row["carbs"].toString())
    }

    @Test
    fun scannedBarcodeFillsTheForm() {
        // Permission is granted before open, so the scanner can start; the no-access test below
        // leaves it ungranted.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        // The camera is a device: the stand-in reads one code, as a scan of a product would.
        barcodeCamera = BarcodeCamera { _, _, onCode -> onCode("4601234567890"); {} }
        open()
        compose.onNodeWithText("Добавить").performClick()
        compose.onNodeWithText("📷").performClick()
        // The filled product name arrives only after an asynchronous lookup for the code, so the
        // node list is polled.
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("Гречневая крупа, 100 г")).fetchSemanticsNodes().isNotEmpty() }
        field("313").assertExists()
    }

    @Test
    fun scannerWithoutCameraAccessSaysSoAndCloses() {
        open()
        compose.onNodeWithText("Добавить").performClick()
        compose.onNodeWithText("📷").performClick()
        // Without the camera permission the scanner shows this message in place of a camera view.
        waitForText("Нет доступа к камере", substring = true)
        compose.onNodeWithContentDescription("Закрыть").performClick()
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Нет доступа к камере", substring = true).fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun entryDeleted() {
        open()
        // Index 0 takes the first delete cross, which the checks below expect to remove the seeded
        // oatmeal entry.
        compose.onAllNodesWithText("×")[0].performClick()
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Овсянка на молоке").fetchSemanticsNodes().isEmpty() }
        assertTrue(stub.rows("food_entries").none { it.str("content") == "Овсянка на молоке" })
    }

    @Test
    fun shortSearchShowsNothingAndBlankNameCannotBeSaved() {
        open()
        compose.onNodeWithText("Добавить").performClick()
        // Typed fast: "греч", then cut back to "гр" before the search for "греч" has run.
        val type = field("Например: гречка").fetchSemanticsNode().config[SemanticsActions.SetText].action!!
        // No frame or search can run between the two calls, so the field ends at two letters with
        // the four-letter query never given time.
        compose.runOnUiThread { type(AnnotatedString("греч")); type(AnnotatedString("гр")) }
        compose.waitForIdle()
        // No suggestion carrying the per-100 g suffix may appear, from either the four- or the
        // two-letter query.
        assertTrue(compose.onAllNodesWithText("ккал/100 г", substring = true).fetchSemanticsNodes().isEmpty())
        // No product was picked and the name is blank, so saving stays disabled.
        compose.onNodeWithText("Сохранить").assertIsNotEnabled()
    }
}
