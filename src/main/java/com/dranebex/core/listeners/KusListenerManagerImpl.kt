/*
 * Passes each chat event on to every registered listener by implementing KusChatListener itself.
 * Each override wraps the same call in forEachListener, which runs it on the listeners one after
 * another. Because the set is copy-on-write, registering and dispatching can happen on different
 * threads. A listener that throws is logged and skipped, so the remaining listeners still receive
 * the event.
 */
package com.dranebex.core.listeners

import com.dranebex.core.models.chat.KusChatMessage
import com.dranebex.core.models.chat.KusConversation
import com.dranebex.core.models.chat.KusConversationPreview
import com.dranebex.core.models.chat.KusSatisfaction
import com.dranebex.core.models.chat.KusTypingIndicator
import com.dranebex.core.models.chat.KusUser
import com.dranebex.core.utils.log.KusLog
import java.util.concurrent.CopyOnWriteArraySet

/** Holds the registered chat listeners and tells each of them every event. */
class KusListenerManagerImpl : KusChatListener {
    /**
     * Iteration works on a snapshot, so a listener can add or remove listeners, including itself,
     * during dispatch without a ConcurrentModificationException. The change applies from the next
     * event. Adding the same listener twice registers it once, by equals.
     */
    private val listeners = CopyOnWriteArraySet<KusChatListener>()

    fun addListener(listener: KusChatListener) {
        listeners.add(listener)
    }

    fun removeListener(listener: KusChatListener) {
        listeners.remove(listener)
    }

    /**
     * Only Exception is caught, so an Error thrown by a listener still propagates and ends the
     * loop.
     */
    private fun forEachListener(event: KusChatListener.() -> Unit) {
        listeners.forEach {
            try {
                it.event()
            } catch (e: Exception) {
                KusLog.kusLogError("A chat listener failed", e)
            }
        }
    }

    /**
     * Every override follows this shape. A callback added to KusChatListener needs a matching
     * override here; otherwise the empty default body takes the call and no listener hears that
     * event.
     */
    override fun onCustomerDeleted() = forEachListener { onCustomerDeleted() }

    override fun onCustomerMerged(customerId: String) = forEachListener { onCustomerMerged(customerId) }

    override fun onConversationCreated(conversation: KusConversation) = forEachListener { onConversationCreated(conversation) }

    override fun onSatisfactionEventReceived(conversationId: String, satisfaction: KusSatisfaction) = forEachListener { onSatisfactionEventReceived(conversationId, satisfaction) }

    override fun onAssistantEnded(conversation: KusConversation) = forEachListener { onAssistantEnded(conversation) }

    override fun onAgentIsTyping(conversationId: String, typingIndicator: KusTypingIndicator) = forEachListener { onAgentIsTyping(conversationId, typingIndicator) }

    override fun onAgentJoined(conversationId: String, agent: KusUser) = forEachListener { onAgentJoined(conversationId, agent) }

    override fun onUnreadCountChange(conversationId: String, unreadCount: Int) = forEachListener { onUnreadCountChange(conversationId, unreadCount) }

    override fun onConversationUnended(conversation: KusConversation) = forEachListener { onConversationUnended(conversation) }

    override fun onConversationEnded(conversation: KusConversation) = forEachListener { onConversationEnded(conversation) }

    override fun onConversationDeleted(conversation: KusConversation) = forEachListener { onConversationDeleted(conversation) }

    override fun onConversationMerged(source: KusConversation, target: KusConversation) = forEachListener { onConversationMerged(source, target) }

    override fun onPreviewChanged(conversationId: String, preview: KusConversationPreview) = forEachListener { onPreviewChanged(conversationId, preview) }

    override fun onConversationLastMessageAtChanged(conversationId: String, lastMessageAt: Long) = forEachListener { onConversationLastMessageAtChanged(conversationId, lastMessageAt) }

    override fun onChatMessageReceived(conversationId: String, chatMessage: KusChatMessage) = forEachListener { onChatMessageReceived(conversationId, chatMessage) }
}
