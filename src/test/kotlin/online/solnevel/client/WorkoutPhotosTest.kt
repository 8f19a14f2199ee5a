package online.solnevel.client

import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import java.time.LocalDate
import online.solnevel.client.stub.CabinetStub.Companion.int
import online.solnevel.client.stub.CabinetStub.Companion.str
import online.solnevel.client.stub.WorkoutPhotoRoutes
import online.solnevel.client.ui.HTTheme
import online.solnevel.client.ui.PhotosScreen
import online.solnevel.client.ui.WorkoutLogScreen
import coil.imageLoader
import online.solnevel.client.net.Api
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WorkoutPhotosTest : StubTest() {
    /**
     * Distinct log dates of every stored set. A day with several sets counts once.
     */
    private fun datesLogged() = stub.rows("workout_sets").map { it.str("log_date") }.toSet()

    @Test
    fun workoutDayAddedMovedToAnotherDateAndDeleted() {
        signIn()
        compose.setContent { HTTheme { WorkoutLogScreen {} } }
        // A seeded workout day, shown as dd.MM.yyyy, marks the list as loaded.
        waitForText("08.12.2026")
        // The extended button's label is not in the semantics tree here: it is the last button.
        compose.onAllNodes(SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Button)).onLast().performClick()
        field("Упражнение").performTextInput("Жим лёжа")
        // Entered with a decimal comma; the stored weight reads 50.5.
        field("Вес").performTextInput("50,5")
        field("Повторы").performTextInput("8")
        field("Подходы").performTextInput("3")
        // A save the server refuses (no date) keeps the editor and the rows typed in it.
        field("Дата").performTextClearance()
        compose.onNodeWithText("Сохранить").performClick()
        // The refused save is reported by a toast, not on the screen.
        waitForToast("Не удалось сохранить")
        val today = LocalDate.now().toString()
        // Today's ISO date, the same form the stub stores in log_date.
        field("Дата").performTextInput(today)
        compose.onNodeWithText("Сохранить").performClick()
        compose.waitUntil(10_000) { today in datesLogged() }
        assertEquals("50.5", stub.rows("workout_sets").first { it.str("log_date") == today }["weight"].toString())
        // The same day opened again and moved to another date leaves its old date.
        val loggedDay = hasText("Жим лёжа", substring = true) and !hasSetTextAction()   // the list's row, not the closing form
        compose.waitUntil(10_000) { compose.onAllNodes(loggedDay).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(loggedDay).performClick()
        field("Дата").performTextReplacement("2026-12-05")
        compose.onNodeWithText("Сохранить").performClick()
        // Both conditions must hold, the new date present and the old one gone, so the day was
        // moved and not copied.
        compose.waitUntil(10_000) { "2026-12-05" in datesLogged() && today !in datesLogged() }
        waitForText("05.12.2026", substring = true)
        compose.onNodeWithText("05.12.2026", substring = true).performClick()
        compose.onNodeWithText("Удалить").performClick()
        // The first Удалить opens a confirmation. The last node with that text is the confirming
        // button.
        compose.onAllNodesWithText("Удалить").onLast().performClick()
        compose.waitUntil(10_000) { "2026-12-05" !in datesLogged() }
    }

    @Test
    fun progressChartShowsAnExercisesPoints() {
        signIn()
        compose.setContent { HTTheme { WorkoutLogScreen {} } }
        waitForText("08.12.2026")
        compose.onNodeWithText("Прогресс").performClick()
        // Picking an exercise plots its points, and the axis label shows the chart is drawn.
        compose.onNodeWithText("Присед").performClick()
        waitForText("Рабочий вес, кг")
    }

    @Test
    fun photoConsentGivenAndPhotoUploadedFromTheGallery() {
        // The account with id 2 has not yet given photo consent, so the screen asks for it first.
        signIn("boris@example.com", "secret2")
        compose.setContent { HTTheme { PhotosScreen {} } }
        waitForText("Даю согласие на фото прогресса")
        // Runs the consent line's click action directly on that node.
        compose.onNodeWithText("Даю согласие на фото прогресса").performSemanticsAction(SemanticsActions.OnClick)
        waitForText("Добавить")
        // Профиль is the angle chosen for the upload; the stored row has the angle side.
        compose.onNodeWithText("Профиль").performClick()
        compose.onNodeWithText("Добавить").performClick()
        compose.onNodeWithText("Галерея").performClick()
        val bytes = WorkoutPhotoRoutes.placeholder(7)   // a picture the grid can decode
        // Answers the pick the app started with a temporary file holding these bytes.
        pickFromGallery(bytes)
        compose.waitUntil(10_000) { stub.rows("photos").any { it.int("client_id") == 2 } }
        val photo = stub.rows("photos").single { it.int("client_id") == 2 }
        assertEquals("side", photo.str("angle"))
        // The uploaded picture is served where the grid loads it from, and the grid shows it.
        val url = Api.fileUrl(photo.str("file_path"))
        // Fetching the served file with the app's own client returns exactly the uploaded bytes.
        assertArrayEquals(bytes, Api.http.newCall(okhttp3.Request.Builder().url(url).build()).execute().use { it.body!!.bytes() })
        // Coil's memory cache holding this URL shows the grid loaded the picture from there.
        compose.waitUntil(10_000) { compose.activity.imageLoader.memoryCache!!.keys.any { it.key == url } }
        // Giving consent left a progress_photo row in the consents table.
        assertTrue(stub.rows("consents").any { it.str("type") == "progress_photo" })
    }

    @Test
    fun twoPhotosComparedThenOneHiddenAndOneDeleted() {
        signIn()
        compose.setContent { HTTheme { PhotosScreen {} } }
        // The first account's seed data puts two photos in the grid.
        compose.waitUntil(30_000) { compose.onAllNodes(photo).fetchSemanticsNodes().size == 2 }
        compose.onNodeWithContentDescription("Сравнить").performClick()
        // The pictures leave room for the dates, the weight change and the split slider.
        waitForText("до · 01.11.2026")
        compose.onNodeWithText("после · 01.12.2026").assertIsDisplayed()
        // The change is after minus before: 72.8 - 74 = -1.2.
        compose.onNodeWithText("Вес: 74 → 72.8 кг (-1.2)").assertIsDisplayed()
        // The split slider is the node that carries range info.
        compose.onNode(SemanticsMatcher.keyIsDefined(SemanticsProperties.ProgressBarRangeInfo)).assertIsDisplayed()
        // The last Назад node belongs to the comparison view, which is on top.
        compose.onAllNodesWithContentDescription("Назад").onLast().performClick()
        compose.onAllNodes(photo)[0].performClick()
        compose.onNodeWithText("Скрыть").performClick()
        // Hiding sets is_hidden to 1 on exactly one row, and the grid then drops that photo.
        compose.waitUntil(10_000) { stub.rows("photos").count { it.int("is_hidden") == 1 } == 1 }
        compose.waitUntil(10_000) { compose.onAllNodes(photo).fetchSemanticsNodes().size == 1 }
        compose.onAllNodes(photo)[0].performClick()
        compose.onNodeWithText("Удалить").performClick()
        compose.onAllNodesWithText("Удалить").onLast().performClick()
        // Two rows became one. The deleted photo's row is gone, while the hidden one stays on the
        // server.
        compose.waitUntil(10_000) { stub.rows("photos").size == 1 }
    }

    /** A grid photo: clickable, with neither text nor a description. */
    private val photo = SemanticsMatcher("photo") {
        // Nodes with text or a description, such as the Сравнить icon, are excluded, which leaves
        // only the photo tiles.
        SemanticsActions.OnClick in it.config && SemanticsProperties.Text !in it.config && SemanticsProperties.ContentDescription !in it.config
    }
}
