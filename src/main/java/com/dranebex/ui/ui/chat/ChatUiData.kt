package com.dranebex.ui.ui.chat

import com.dranebex.core.models.chat.KusTypingIndicator
import com.dranebex.ui.model.KusQuickReply
import com.dranebex.ui.model.KusUIChatMessage
import com.dranebex.ui.model.KusUIChatSatisfaction

/** What the chat screen shows: its messages, unsent messages, quick replies, typing and state. */
data class ChatUiData(
    val messages: List<KusUIChatMessage>? = null,
    val localMessages: List<KusUIChatMessage.SelfChatMessage>? = null,
    val quickReply: KusQuickReply? = null,
    val satisfaction: KusUIChatSatisfaction? = null,
    val typingIndicator: KusTypingIndicator? = null,
    val conversationClosed: Boolean = false,
    val mergedTo: String? = null,
    val conversationDeleted: Boolean = false,
)

/** Whether the scroll-down button shows, and with the new-messages text. */
data class ScrollButtonState(val shouldShowScrollDown: Boolean, val shouldShowNewMessageText: Boolean)
