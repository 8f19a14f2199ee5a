/*
 * Robolectric Compose tests of the chat screens, run against the stub server. Each test signs in,
 * renders one screen inside HTTheme and waits for seed text. It then clicks or types and checks
 * either the callback the screen fired or the rows the stub recorded. The list test captures
 * navigation through two lambdas that write into one local string. The thread test also pushes a
 * message over a socket the stub holds open. The group test sends text, then a gallery photo, and
 * then opens the member list.
 */
package online.solnevel.client

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import online.solnevel.client.stub.CabinetStub.Companion.str
import online.solnevel.client.stub.ChatRoutes
import online.solnevel.client.ui.ChatListScreen
import online.solnevel.client.ui.ChatThreadScreen
import online.solnevel.client.ui.GroupChatScreen
import online.solnevel.client.ui.HTTheme
import org.junit.Assert.assertEquals
import kotlinx.coroutines.runBlocking
import online.solnevel.client.net.Api
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ChatTest : StubTest() {
    @Test
    fun listShowsSpecialistsAndGroupsEachOpeningItsChat() {
        signIn()
        // Both callbacks overwrite this one string, so each assertion sees only the latest click,
        // in the same route format the assertions spell out.
        var opened = ""
        compose.setContent { HTTheme { ChatListScreen({ id, name -> opened = "thread/$id?name=$name" }, { id, t -> opened = "group/$id?title=$t" }) } }
        // The clicks below need the loaded list, and this group title is the text used as the
        // signal that it arrived.
        waitForText("Марафон: зима")
        compose.onNodeWithText("Олег Соколов").performClick()
        assertEquals("thread/11?name=Олег Соколов", opened)
        compose.onNodeWithText("Марафон: зима").performClick()
        assertEquals("group/1?title=Марафон: зима", opened)
    }

    @Test
    fun threadShowsHistorySendsAQuickReplyAndReceivesALiveMessage() {
        signIn()
        compose.setContent { HTTheme { ChatThreadScreen(10, "Ирина Волкова") {} } }
        waitForText("Здравствуйте! Как прошла тренировка?")
        assertEquals(0, runBlocking { Api.unreadCount() })   // an opened thread is read
        compose.onNodeWithText("Спасибо!").performClick()
        // The quick reply counts as sent once the last row of the stub's messages table carries
        // its text; waitUntil polls for up to ten seconds.
        compose.waitUntil(10_000) { stub.rows("messages").last().str("content") == "Спасибо!" }
        // The trainer writes: the stand-in pushes it over the thread's open socket.
        compose.waitUntil(10_000) { synchronized(stub.sockets) { stub.sockets.isNotEmpty() } }
        // The 10 must match the thread rendered above for the push to land in the open screen.
        ChatRoutes.sendChat(stub, 10, 1, "Отлично, продолжаем!")
        waitForText("Отлично, продолжаем!")
        assertEquals(0, runBlocking { Api.unreadCount() })   // read as it came into the open thread
        // The earlier quick reply must still be listed after the live message was appended.
        waitForText("Спасибо!")
    }

    @Test
    fun groupMessageAndPhotoSentAndMembersShown() {
        signIn()
        compose.setContent { HTTheme { GroupChatScreen(1, "Марафон: зима") {} } }
        waitForText("Всем привет! Старт в понедельник.")
        // The input is found by its set-text action rather than by a label; onNode fails if more
        // than one node matches.
        compose.onNode(hasSetTextAction()).performTextInput("Я в деле!")
        compose.onNodeWithContentDescription("Отправить").performClick()
        compose.waitUntil(10_000) { stub.rows("group_messages").last().str("content") == "Я в деле!" }
        compose.onNodeWithText("📷").performClick()
        compose.onNodeWithText("Галерея").performClick()
        // The 512 bytes of value 1 are the picked image; the upload is checked only by the path
        // prefix the stub stored in file_path.
        pickFromGallery(ByteArray(512) { 1 })
        compose.waitUntil(10_000) { stub.rows("group_messages").last().str("file_path").startsWith("/files/chat/") }
        compose.onNodeWithContentDescription("Участники").performClick()
        waitForText("Борис Петров")
        // Members are listed with their role after the middle dot.
        compose.onNodeWithText("Ирина Волкова · специалист").assertExists()
    }
}
