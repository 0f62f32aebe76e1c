package com.dranebex.ui

import android.widget.EditText
import androidx.appcompat.widget.SearchView
import com.google.gson.JsonNull
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class KusScreensTest {
    private var harness: ChatHarness? = null

    private fun start(waitForPubnub: Boolean = true, configure: (chatserver.ChatServer) -> Unit = {}) =
        ChatHarness(waitForPubnub, configure).also { harness = it }

    @After
    fun close() {
        harness?.close()
    }

    @Test
    fun knowledgeBaseWalksFromCategoriesToAnArticleAndSearches() {
        val kb = start()
        kb.open(mapOf("widget_type" to "KB_ONLY"))
        kb.tap("Orders")
        kb.waitToShow("Delivery")
        kb.tap("Track your order")
        kb.waitToShow("Open My Orders and tap the order to see where it is.")
        kb.screen!!.get().onBackPressed()
        kb.tap("kb_search")
        kb.waitToShow("search_bar")
        val search = kb.find("search_bar") as SearchView
        search.setQuery("password", true)
        kb.waitToShow("Reset your password")
        search.setQuery("zebra", true)
        kb.waitToShow("No articles found")
        assertFalse(kb.shows("Reset your password"))
    }

    @Test
    fun chatHistoryListsConversationsAndOpensOne() {
        val chat = start()
        chat.open(mapOf("widget_type" to "CHAT_HISTORY", "openConversationWithId" to "new1"))
        chat.waitToShow("et_type_message")
        (chat.find("et_type_message") as EditText).setText("Where is my order?")
        chat.tap("btn_send_message")
        chat.waitToShow("Where is my order?")
        chat.screen!!.get().onBackPressed()
        chat.waitToShow("rv_conversations")
        chat.waitToShow("Where is my order?")
        chat.tap("Where is my order?")
        chat.waitToShow("et_type_message")
    }

    @Test
    fun disabledChatShowsTheDisabledScreen() {
        val chat = start { it.settings.addProperty("availability", "KUS_DISABLED") }
        chat.open(mapOf("widget_type" to "CHAT_ONLY"))
        chat.waitToShow("Chat is not available right now")
    }

    @Test
    fun settingsWithoutATeamNameShowTheErrorScreen() {
        val chat = start(waitForPubnub = false) { it.settings.add("teamName", JsonNull.INSTANCE) }
        chat.open(mapOf("widget_type" to "CHAT_ONLY"))
        chat.waitToShow("The chat settings lack teamName")
    }
}
