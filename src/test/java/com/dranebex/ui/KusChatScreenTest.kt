/*
 * Drives the chat screens through ChatHarness against a live ChatServer. Most tests begin with
 * newConversation, which opens chat-only mode and sends a first customer message. They then play
 * agent actions from the server and check both what the screen shows and what the server received.
 * Every test assigns chat, which close in @After relies on. Where the server's answer leaves no
 * visible sign, tests wait out a fixed span of real time instead.
 */
package com.dranebex.ui

import android.app.Activity
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Uri
import android.view.inputmethod.EditorInfo
import android.webkit.MimeTypeMap
import android.widget.EditText
import com.dranebex.core.DranebexCore
import com.dranebex.core.models.KusResult
import com.dranebex.core.models.chat.KusChannel
import com.dranebex.core.models.chat.KusChannelData
import com.dranebex.core.models.chat.KusChannelInfo
import com.dranebex.core.models.chat.KusConversation
import com.dranebex.ui.activities.KusMainActivity
import com.dranebex.ui.ui.chat.KusChatViewModel
import com.dranebex.ui.ui.chat.KusChatViewModelFactory
import com.dranebex.ui.ui.chat.markReadBlock
import com.dranebex.ui.ui.chat.input.KusChatInputView
import com.example.flutterapp.HostHarness
import java.io.File
import java.util.Locale
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork

@RunWith(RobolectricTestRunner::class)
class KusChatScreenTest {
    private lateinit var chat: ChatHarness

    @After
    fun close() = chat.close()

    /**
     * Waits for the input box, fills it, taps send and waits for the text to appear in the message
     * list. This shows only the screen's echo; sentByCustomer checks the server.
     */
    private fun send(text: String) {
        chat.waitToShow("et_type_message")
        (chat.find("et_type_message") as EditText).setText(text)
        chat.tap("btn_send_message")
        chat.waitToShow(text)
    }

    /**
     * Polls the server's record of customer messages until the text is among them.
     */
    private fun sentByCustomer(text: String) = chat.waitFor("\"$text\" to reach the server") { text in chat.server.customerMessages() }

    private fun newConversation() {
        chat = ChatHarness()
        // Opens chat-only mode with openConversationWithId "new1"; sending the first message
        // leaves the server with a current conversation that later steps read.
        chat.open(mapOf("widget_type" to "CHAT_ONLY", "openConversationWithId" to "new1"))
        send("Where is my order?")
    }

    @Test
    fun chatChannelOpensANewConversationWhereCustomerAndAgentTalk() {
        chat = ChatHarness()
        val host = HostHarness()
        // Calls the host's "chat" channel method as the host app would. The reply string is the
        // printed success result, and the call also sets the SDK options that the next lines
        // check.
        val reply = host.call("com.example.flutterapp/chat", "chat", mapOf("language" to "fr", "chatKey" to chat.server.apiKey(), "chatBrand" to "extra"))
        assertEquals("success kotlin.Unit", reply)
        assertEquals(Locale("ar"), Dranebex.dranebexOptions?.userLocale)
        assertEquals("extra", Dranebex.dranebexOptions?.brandId)
        // The call starts KusMainActivity through the application. The test takes that started
        // intent and builds the activity itself, so the harness can search its views.
        val started = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(KusMainActivity::class.java.name, started.component?.className)
        chat.screen = Robolectric.buildActivity(KusMainActivity::class.java, started).setup()
        // The screen's title comes from the brand passed as chatBrand.
        chat.waitToShow("Extra Support")

        send("Where is my order?")
        sentByCustomer("Where is my order?")
        send("It was due Monday")
        chat.server.agentTyping()
        // An agent typing on the server shows as a typing line under the agent's name.
        chat.waitToShow("Sara typing…")
        chat.server.agentSay("Let me check")
        chat.waitToShow("Let me check")
    }

    @Test
    fun templateRepliesSendWhatTheyOffer() {
        newConversation()
        // Each template renders its options, and a tap sends a customer message derived from the
        // option. A list item sends "title - subtitle" (for example "Returns - About Returns").
        // The mll option opens a nested list, rv_mll, before "Galaxy" is chosen.
        chat.server.agentTemplate("quick-reply")
        chat.tap("Yes")
        sentByCustomer("Yes")
        chat.server.agentTemplate("list")
        chat.tap("Returns")
        sentByCustomer("Returns - About Returns")
        chat.server.agentTemplate("mll")
        chat.tap("Phones  ›")
        chat.waitToShow("rv_mll")
        chat.tap("Galaxy")
        sentByCustomer("Galaxy")
        chat.server.agentTemplate("deflection")
        chat.tap("That helped")
        sentByCustomer("That helped")
    }

    @Test
    fun aPickedFileIsShownRemovedAndSent() {
        newConversation()
        // Registers txt as text/plain so the picked files are given a MIME type.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("txt", "text/plain")
        val input = chat.find("chat_input") as KusChatInputView
        listOf("invoice.txt", "receipt.txt").forEach { name ->
            val file = File(RuntimeEnvironment.getApplication().cacheDir, name).apply { writeText("order 42") }
            // Hands the input view a picker result for each file, as if the user had picked it;
            // each thumbnail then shows the file's name.
            input.onActivityResult(1123, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
            chat.waitToShow(name)
        }
        // find returns the first shown "Remove", the one on the first file's thumbnail, so only
        // receipt.txt remains to send.
        chat.tap("Remove")
        chat.waitFor("the thumbnail to go") { !chat.shows("invoice.txt") }
        chat.tap("btn_send_message")
        chat.waitFor("the attachment to reach the server") { chat.server.customerAttachments().isNotEmpty() }
        // Exactly one attachment reaches the server, which checks that the removed file was not
        // uploaded.
        assertEquals(listOf("receipt.txt"), chat.server.customerAttachments())
        chat.waitToShow("\uD83D\uDCCE receipt.txt")
        // The sent attachment appears in the list under its name and is not marked as failed.
        assertFalse(chat.shows("Not sent. Tap to retry"))
    }

    @Test
    fun endingAndRatingTheConversation() {
        newConversation()
        // "End chat" opens the confirmation sheet; the sheet's confirm button is then found by its
        // id.
        chat.tap("End chat")
        chat.tap("end_chat")
        chat.waitToShow("This conversation has ended")
        chat.waitToShow("New conversation")
        // A satisfaction request from the server shows the rating row. Picking 5 stars brings up a
        // feedback question, and both the rating and the text must be in the server's stored
        // response.
        val satisfactionId = chat.server.agentCsat()
        chat.tap("rate_5")
        chat.waitToShow("What could we do better?")
        (chat.find("feedback") as EditText).setText("Faster answers")
        chat.tap("Submit")
        chat.waitToShow("Thank you for your feedback!")
        assertEquals(5, chat.server.satisfactionResponse(satisfactionId)!!["rating"].asInt)
        assertTrue(chat.server.satisfactionResponse(satisfactionId)!!.toString().contains("Faster answers"))
    }

    @Test
    fun aFailedEndRestoresTheSheetAndNoLateSpinnerFollows() {
        newConversation()
        // Navigates straight to the end-chat sheet with a conversation id the server does not
        // know, so the end request fails.
        val host = chat.screen!!.get().supportFragmentManager.primaryNavigationFragment as androidx.navigation.fragment.NavHostFragment
        host.navController.navigate(R.id.action_end_chat, android.os.Bundle().apply { putString("conversationId", "missing") })
        chat.tap("end_chat")
        // The server's answer (no such conversation) comes within this second of real time; the
        // main looper's clock stands still meanwhile, so the 1000 ms spinner is still pending.
        val answered = System.currentTimeMillis() + 1500
        chat.waitFor("the server's answer") { System.currentTimeMillis() > answered }
        // Advancing the main looper's clock by 2 s runs anything pending for 1000 ms, including
        // the spinner. The sheet must still read "End chat" with its spinner hidden.
        org.robolectric.shadows.ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS)
        assertEquals("End chat", (chat.find("end_chat") as android.widget.TextView).text.toString())
        assertEquals(android.view.View.GONE, chat.find("end_chat")!!.rootView.findViewById<android.view.View>(R.id.loading_spinner).visibility)
    }

    @Test
    fun aNewConversationAfterAnEndStartsEmptyAndCreatesASecondOne() {
        newConversation()
        // The first conversation's id is kept so the one created after the end can be told apart.
        val first = chat.server.currentConversationId
        chat.server.agentEnd()
        chat.tap("New conversation")
        // After an agent-side end, "New conversation" must open an empty chat showing only the
        // greeting, with no ended notice and no earlier messages.
        chat.waitToShow("Hi! How can we help?")
        assertFalse(chat.shows("This conversation has ended"))
        assertFalse(chat.shows("Where is my order?"))
        send("And a gift card?")
        sentByCustomer("And a gift card?")
        assertTrue(chat.server.currentConversationId != first)
        // Going back shows the conversation history, which must list both conversations by their
        // messages.
        chat.screen!!.get().onBackPressed()
        chat.waitToShow("rv_conversations")
        chat.waitFor("both conversations in the history") { chat.shows("And a gift card?") && chat.shows("Where is my order?") }
    }

    @Test
    fun aConversationThatWasLeftStillHearsItsAgent() {
        newConversation()
        chat.screen!!.get().onBackPressed()
        chat.waitToShow("rv_conversations")
        chat.waitToShow("Where is my order?")
        // Leaving marks the conversation read, which resets its count; the server answers within
        // this second of real time, before the agent speaks.
        val marked = System.currentTimeMillis() + 1000
        chat.waitFor("the conversation to be marked read") { System.currentTimeMillis() > marked }
        chat.server.agentSay("First reply")
        // The history row starts with the agent's name followed by the unread count in
        // parentheses. The test waits until exactly one row shows a count of 1, then of 2.
        chat.waitFor("an unread count of 1") { chat.count { it.startsWith("Sara · (1)") } == 1 }
        chat.server.agentSay("Second reply")
        chat.waitToShow("Second reply")
        chat.waitFor("an unread count of 2") { chat.count { it.startsWith("Sara · (2)") } == 1 }
    }

    @Test
    fun aDeflectedArticleOpensWhenTapped() {
        newConversation()
        chat.server.agentTemplate("deflection")
        chat.tap("Track your order")
        chat.waitToShow("Open My Orders and tap the order to see where it is.")
    }

    @Test
    fun keyboardSendSendsLikeTheSendButton() {
        newConversation()
        val box = chat.find("et_type_message") as EditText
        // A send with an empty box comes first. The check below, that the server holds exactly
        // these two messages, shows it sent nothing.
        box.onEditorAction(EditorInfo.IME_ACTION_SEND)
        box.setText("Any news?")
        box.onEditorAction(EditorInfo.IME_ACTION_SEND)
        sentByCustomer("Any news?")
        // After a keyboard send the box is cleared, as after a tap on the send button.
        assertEquals("", box.text.toString())
        chat.waitToShow("Any news?")
        assertEquals(listOf("Where is my order?", "Any news?"), chat.server.customerMessages())
    }

    @Test
    fun offlineShowsTheBannerAndBackOnlineHidesIt() {
        newConversation()
        val connectivity = shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java))
        val network = ShadowNetwork.newInstance(7)
        // Network callbacks are driven by hand. Available then lost must show the offline banner,
        // and available again must hide it. Agent messages must still arrive afterwards.
        connectivity.networkCallbacks.forEach { it.onAvailable(network) }
        connectivity.networkCallbacks.forEach { it.onLost(network) }
        chat.waitToShow("You are offline")
        connectivity.networkCallbacks.forEach { it.onAvailable(network) }
        chat.waitFor("the banner to go") { !chat.shows("You are offline") }
        chat.server.agentSay("Back with you")
        chat.waitToShow("Back with you")
    }

    @Test
    fun markingReadAConversationWithoutItsOwnChannelDoesNotFail() {
        // The harness only initialises the SDK here; no screen is opened.
        chat = ChatHarness()
        val model = KusChatViewModelFactory(
            "c1", null, null, null, DranebexCore.instance.kusChatProvider(), KusUiServiceLocator.chatMessageRepository,
            KusUiServiceLocator.kbRepository, KusUiServiceLocator.provideNetworkLiveData(chat.app),
        ).create(KusChatViewModel::class.java)
        // The conversation's only channel is of type "shared-conversation", not its own.
        // markReadBlock must complete without throwing; finishing is the whole check.
        val channels = KusChannelInfo(KusChannelData(listOf(KusChannel("shared-conversation", "c1-shared-conversation"))))
        runBlocking { model.markReadBlock(KusResult.Success(KusConversation("c1", "2026-12-17T00:00:00Z", channels)), false) }
    }

    @Test
    fun anExistingConversationOpensWithItsMessages() {
        newConversation()
        chat.server.agentSay("Your order ships today")
        chat.waitToShow("Your order ships today")
        val conversationId = chat.server.currentConversationId!!
        chat.screen!!.get().finish()
        // Reopens the same conversation by its server id, so its messages must load from the
        // server.
        chat.open(mapOf("widget_type" to "CHAT_ONLY", "openConversationWithId" to conversationId))
        chat.waitToShow("Your order ships today")
        chat.waitToShow("Where is my order?")
        // Older pages are fetched after the recent messages; none of them may come again.
        val fetched = System.currentTimeMillis() + 1500
        chat.waitFor("older pages") { System.currentTimeMillis() > fetched }
        // Each message must appear exactly once once older pages have loaded.
        assertEquals(1, chat.count { it == "Where is my order?" })
        assertEquals(1, chat.count { it == "Your order ships today" })
    }
}
