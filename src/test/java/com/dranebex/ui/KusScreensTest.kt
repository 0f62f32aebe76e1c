/*
 * Covers the other screens of KusMainActivity through ChatHarness: the knowledge base, chat
 * history, and the disabled and error states. It also checks paging and satisfaction view holders
 * and a text-ellipsizing extension on bare views without the SDK. start records its harness so
 * close in @After shuts it down. Tests that never call start leave harness null, and close then
 * does nothing.
 */
package com.dranebex.ui

import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.paging.LoadState
import com.dranebex.ui.adapters.paging.KusPagingLoadStateViewHolder
import com.dranebex.ui.model.KusUICsatTextTemplate
import com.dranebex.ui.ui.chat.csat.itemview.KusCsatCheckboxQuestionListener
import com.dranebex.ui.ui.chat.csat.itemview.KusCsatTextQuestionListener
import com.dranebex.ui.ui.chat.csat.itemview.KusSatisfactionCheckboxItemViewHolder
import com.dranebex.ui.ui.chat.csat.itemview.KusTextSatisfactionItemViewHolder
import com.dranebex.ui.ui.chat.csat.itemview.KusUICsatCheckboxOption
import com.dranebex.ui.utils.extensions.ellipsizeSpannableTextView
import com.google.gson.JsonNull
import java.io.IOException
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class KusScreensTest {
    private var harness: ChatHarness? = null

    /**
     * configure changes the server before the SDK is initialised, which is how tests feed it
     * different chat settings.
     */
    private fun start(waitForPubnub: Boolean = true, configure: (chatserver.ChatServer) -> Unit = {}) =
        ChatHarness(waitForPubnub, configure).also { harness = it }

    @After
    fun close() {
        harness?.close()
    }

    @Test
    fun knowledgeBaseWalksFromCategoriesToAnArticleAndSearches() {
        val kb = start()
        // KB_ONLY mode goes from categories to an article. Going back leaves the article, and
        // search then replaces its results with each submitted query.
        kb.open(mapOf("widget_type" to "KB_ONLY"))
        kb.tap("Orders")
        kb.waitToShow("Delivery")
        kb.tap("Track your order")
        kb.waitToShow("Open My Orders and tap the order to see where it is.")
        kb.screen!!.get().onBackPressed()
        kb.tap("kb_search")
        kb.waitToShow("search_bar")
        val search = kb.find("search_bar") as SearchView
        // Passing true submits the query, which runs the search.
        search.setQuery("password", true)
        kb.waitToShow("Reset your password")
        search.setQuery("zebra", true)
        kb.waitToShow("No articles found")
        assertFalse(kb.shows("Reset your password"))
    }

    @Test
    fun chatHistoryListsConversationsAndOpensOne() {
        val chat = start()
        // CHAT_HISTORY mode with a conversation id opens the chat first. Going back reveals the
        // history list, where the new conversation can be tapped to reopen it.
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
        // The server reports availability KUS_DISABLED, which must lead to the disabled screen.
        val chat = start { it.settings.addProperty("availability", "KUS_DISABLED") }
        chat.open(mapOf("widget_type" to "CHAT_ONLY"))
        chat.waitToShow("Chat is not available right now")
    }

    @Test
    fun settingsWithoutATeamNameShowTheErrorScreen() {
        // teamName is sent as JSON null. The harness does not wait for PubNub here; only the error
        // screen is checked.
        val chat = start(waitForPubnub = false) { it.settings.add("teamName", JsonNull.INSTANCE) }
        chat.open(mapOf("widget_type" to "CHAT_ONLY"))
        chat.waitToShow("The chat settings lack teamName")
    }

    @Test
    fun reboundRowsShowTheirOwnStateAndReportOnlyTheirOwnItem() {
        val parent = FrameLayout(RuntimeEnvironment.getApplication())
        val footer = KusPagingLoadStateViewHolder.create(parent) {}
        // The footer is bound to an error and then rebound to loading. It must then show progress
        // with the retry button hidden, so no state from the earlier bind remains.
        footer.bind(LoadState.Error(IOException("Offline")))
        footer.bind(LoadState.Loading)
        assertEquals(View.VISIBLE, footer.itemView.findViewById<View>(R.id.progress_bar).visibility)
        assertEquals(View.GONE, footer.itemView.findViewById<View>(R.id.retry_button).visibility)

        val heard = mutableListOf<String>()
        val text = KusTextSatisfactionItemViewHolder.from(parent)
        val textListener = object : KusCsatTextQuestionListener {
            override fun onTextChanged(question: KusUICsatTextTemplate, text: String?) { heard.add("${question.id} $text") }
        }
        // The text holder is rebound from q1 to q2 before typing. heard must end up exactly ["q2
        // No"]: typing reports only the item bound last, and neither bind reports anything.
        text.bind(KusUICsatTextTemplate("q1", "Why?", false, "Slow"), textListener, false)
        text.bind(KusUICsatTextTemplate("q2", "Anything else?", false, null), textListener, false)
        text.binding.feedback.setText("No")
        val option = KusSatisfactionCheckboxItemViewHolder.from(parent)
        val optionListener = object : KusCsatCheckboxQuestionListener {
            override fun onOptionSelected(questionId: String, value: String, rawValue: String?, isChecked: Boolean) { heard.add("$questionId $value") }
        }
        option.bind(KusUICsatCheckboxOption("q3", "Fast", null, false, false), optionListener)
        // Rebinding the checkbox holder to a checked option must not call onOptionSelected.
        option.bind(KusUICsatCheckboxOption("q3", "Kind", null, true, false), optionListener)
        assertEquals(listOf("q2 No"), heard)
    }

    @Test
    fun aTextOverItsMaxLinesIsCutEvenWhenItsFirstLineIsShort() {
        val view = TextView(RuntimeEnvironment.getApplication())
        FrameLayout(RuntimeEnvironment.getApplication()).addView(view)
        view.maxLines = 1
        view.text = "A\nlonger line"
        view.ellipsizeSpannableTextView()
        view.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED)
        view.viewTreeObserver.dispatchOnGlobalLayout()
        assertEquals("...", view.text.toString())
    }
}
