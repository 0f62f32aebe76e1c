/*
 * Declares the chat callbacks, each with an empty default body, so an implementer overrides only
 * the events it needs. KusListenerManagerImpl implements this same interface to pass every call on
 * to its registered listeners.
 */
package com.dranebex.core.listeners

import com.dranebex.core.models.chat.KusChatMessage
import com.dranebex.core.models.chat.KusConversation
import com.dranebex.core.models.chat.KusConversationPreview
import com.dranebex.core.models.chat.KusSatisfaction
import com.dranebex.core.models.chat.KusTypingIndicator
import com.dranebex.core.models.chat.KusUser

/** What happens in the customer's chat, as the SDK hears it; a listener overrides what it needs. */
interface KusChatListener {
    fun onCustomerDeleted() = Unit
    fun onCustomerMerged(customerId: String) = Unit
    fun onConversationCreated(conversation: KusConversation) = Unit
    fun onSatisfactionEventReceived(conversationId: String, satisfaction: KusSatisfaction) = Unit
    fun onAssistantEnded(conversation: KusConversation) = Unit
    fun onAgentIsTyping(conversationId: String, typingIndicator: KusTypingIndicator) = Unit
    fun onAgentJoined(conversationId: String, agent: KusUser) = Unit
    fun onUnreadCountChange(conversationId: String, unreadCount: Int) = Unit
    fun onConversationUnended(conversation: KusConversation) = Unit
    fun onConversationEnded(conversation: KusConversation) = Unit
    fun onConversationDeleted(conversation: KusConversation) = Unit
    fun onConversationMerged(source: KusConversation, target: KusConversation) = Unit
    fun onPreviewChanged(conversationId: String, preview: KusConversationPreview) = Unit
    fun onConversationLastMessageAtChanged(conversationId: String, lastMessageAt: Long) = Unit
    fun onChatMessageReceived(conversationId: String, chatMessage: KusChatMessage) = Unit
}
