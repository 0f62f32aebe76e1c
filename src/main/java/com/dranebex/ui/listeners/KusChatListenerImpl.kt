/*
 * Receives chat events from the core layer and passes them to the UI conversation and message
 * repositories, so the conversation list and the open chat follow changes from the server. Most
 * handlers launch a coroutine on a Main-dispatcher scope backed by a SupervisorJob, so one failing
 * launch does not cancel the others. Customer deletion, customer merge and typing updates instead
 * call the repositories directly on the caller's thread. Conversation lifecycle events share
 * addOrReplace, which updates the list before refreshing the current conversation. Notifications
 * are shown only when the message repository returns false for the event.
 */
package com.dranebex.ui.listeners

import android.content.Context

import com.dranebex.core.listeners.KusChatListener
import com.dranebex.core.models.KusResult
import com.dranebex.core.models.chat.KusChatMessage
import com.dranebex.core.models.chat.KusChatMessageDirection
import com.dranebex.core.models.chat.KusConversation
import com.dranebex.core.models.chat.KusConversationPreview
import com.dranebex.core.models.chat.KusSatisfaction
import com.dranebex.core.models.chat.KusTypingIndicator
import com.dranebex.core.models.chat.KusUser
import com.dranebex.core.models.pubnub.KusPresenceEvent
import com.dranebex.core.providers.KusChatProvider
import com.dranebex.core.utils.log.KusLog
import com.dranebex.ui.Dranebex
import com.dranebex.ui.repository.KusUiChatMessageRepository
import com.dranebex.ui.repository.KusUiConversationRepository
import com.dranebex.ui.utils.helpers.KusNotificationService

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * The default scope is built from the job parameter, so a caller who passes only a job still ties
 * every launch to that job.
 */
class KusChatListenerImpl(
    private val conversationRepository: KusUiConversationRepository,
    internal val chatMessageRepository: KusUiChatMessageRepository,
    val chatProvider: KusChatProvider,
    internal val context: Context,
    private val job: Job = SupervisorJob(),
    private val scope: CoroutineScope = CoroutineScope(Dispatchers.Main + job)
) : KusChatListener {

    override fun onCustomerDeleted() {
        KusLog.kusLogDebug("onCustomerDeleted")
        // Message state is cleared before the conversation list, and both calls finish before this
        // method returns.
        chatMessageRepository.onCustomerDeleted()
        conversationRepository.clear()
    }

    override fun onCustomerMerged(customerId: String) {
        KusLog.kusLogDebug("onCustomerMerged $customerId")
        conversationRepository.clear()
        // Presence is reported as online only while the app is not in the background.
        if (Dranebex.isBackground().not()) {
            chatProvider.sendPresenceActivity(KusPresenceEvent.ONLINE)
        }
    }

    override fun onConversationCreated(conversation: KusConversation) {
        KusLog.kusLogDebug("onConversationCreated $conversation")
    }

    override fun onSatisfactionEventReceived(conversationId: String, satisfaction: KusSatisfaction) {
        KusLog.kusLogDebug("onSatisfactionEventReceived $satisfaction")
        scope.launch {
            // The notification path runs only when onSatisfactionReceived returns false, and
            // getOrgAsUser is called only in that case.
            if (!chatMessageRepository.onSatisfactionReceived(conversationId, satisfaction)) {
                KusNotificationService.showSatisfactionNotification(
                    conversationId,
                    chatMessageRepository.getOrgAsUser(),
                    satisfaction,
                    context
                )
            }
        }
    }

    override fun onAssistantEnded(conversation: KusConversation) {
        KusLog.kusLogDebug("onConversationUpdated $conversation")
        addOrReplace(conversation)
    }

    override fun onAgentIsTyping(conversationId: String, typingIndicator: KusTypingIndicator) {
        chatMessageRepository.updateAgentTyping(conversationId, typingIndicator)
    }

    override fun onAgentJoined(conversationId: String, agent: KusUser) {
        KusLog.kusLogDebug("onAgentUpdate $conversationId $agent")
        scope.launch {
            // Only a Success result reaches the message repository. Any other result is dropped
            // without a log entry.
            conversationRepository.addAgent(conversationId, agent).apply {
                if (this is KusResult.Success)
                    chatMessageRepository.updateIfCurrentConversation(this.data)
            }
        }
    }

    override fun onUnreadCountChange(conversationId: String, unreadCount: Int) {
        scope.launch {
            conversationRepository.updateUnreadCount(conversationId, unreadCount)
        }
    }

    override fun onConversationUnended(conversation: KusConversation) {
        KusLog.kusLogDebug("onConversationUnended $conversation")
        addOrReplace(conversation)
    }

    override fun onConversationEnded(conversation: KusConversation) {
        KusLog.kusLogDebug("onConversationEnded $conversation")
        addOrReplace(conversation)
    }

    override fun onConversationDeleted(conversation: KusConversation) {
        KusLog.kusLogDebug("onConversationDeleted $conversation")
        addOrReplace(conversation)
    }

    override fun onConversationMerged(
        source: KusConversation,
        target: KusConversation
    ) {
        KusLog.kusLogDebug("onConversationMerged source: $source target: $target")
        scope.launch {
            // Both merges run in order inside one coroutine, so the conversation list is updated
            // only after the message repository has handled the merge.
            chatMessageRepository.onConversationMerged(source, target)
            conversationRepository.onConversationMerged(source, target)
        }
    }

    override fun onPreviewChanged(conversationId: String, preview: KusConversationPreview) {
        scope.launch {
            conversationRepository.updatePreview(conversationId, preview)
        }
    }

    override fun onConversationLastMessageAtChanged(conversationId: String, lastMessageAt: Long) {
        scope.launch {
            conversationRepository.updateLastMessageAt(conversationId, lastMessageAt)
        }
    }

    override fun onChatMessageReceived(conversationId: String, chatMessage: KusChatMessage) {
        scope.launch {
            // Messages from any direction other than AGENT return early, so they are neither
            // stored nor shown as notifications.
            if (chatMessage.direction != KusChatMessageDirection.AGENT)
                return@launch
            val chatMessageAdded = chatMessageRepository.addOrIgnoreChatMessage(
                conversationId,
                chatMessage
            )
            // A notification needs all three conditions. For example, if the repository returns
            // false, sentByUser is set and dranebexOptions is null, the safe call gives null, null
            // == true is false, and nothing is shown.
            if (!chatMessageAdded && chatMessage.sentByUser != null && Dranebex
                    .dranebexOptions?.showInAppNotifications == true
            ) {
                KusNotificationService.showInAppNotification(chatMessage, context)
            }
        }
    }

    /**
     * Both updates share one coroutine so the current-conversation refresh always runs after the
     * list holds the new conversation.
     */
    private fun addOrReplace(conversation: KusConversation) {
        scope.launch {
            conversationRepository.addOrReplace(conversation)
            chatMessageRepository.updateIfCurrentConversation(conversation)
        }
    }
}
