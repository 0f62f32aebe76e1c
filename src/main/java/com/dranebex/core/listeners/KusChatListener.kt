package com.dranebex.core.listeners

import com.dranebex.core.models.chat.KusChatMessage
import com.dranebex.core.models.chat.KusConversation
import com.dranebex.core.models.chat.KusConversationPreview
import com.dranebex.core.models.chat.KusSatisfaction
import com.dranebex.core.models.chat.KusTypingIndicator
import com.dranebex.core.models.chat.KusUser

/** What happens in the customer's chat, as the SDK hears it. */
interface KusChatListener {
    fun onCustomerDeleted()
    fun onCustomerMerged(customerId: String)
    fun onConversationCreated(conversation: KusConversation)
    fun onSatisfactionEventReceived(conversationId: String, satisfaction: KusSatisfaction)
    fun onAssistantEnded(conversation: KusConversation)
    fun onAgentIsTyping(conversationId: String, typingIndicator: KusTypingIndicator)
    fun onAgentJoined(conversationId: String, agent: KusUser)
    fun onUnreadCountChange(conversationId: String, unreadCount: Int)
    fun onConversationUnended(conversation: KusConversation)
    fun onConversationEnded(conversation: KusConversation)
    fun onConversationDeleted(conversation: KusConversation)
    fun onConversationMerged(source: KusConversation, target: KusConversation)
    fun onPreviewChanged(conversationId: String, preview: KusConversationPreview)
    fun onConversationLastMessageAtChanged(conversationId: String, lastMessageAt: Long)
    fun onChatMessageReceived(conversationId: String, chatMessage: KusChatMessage)
}
