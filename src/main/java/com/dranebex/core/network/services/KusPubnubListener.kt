/*
 * Receives PubNub subscribe callbacks, decodes chat events and typing signals, and turns them into
 * repository updates and listener notifications. The message callback routes each decoded event
 * type to a private handler. Payload parsing mostly runs on the callback thread, while repository
 * and listener work runs in coroutines on the instance's own scope. A received chat message is
 * transformed and announced, then drives the preview, unread count, stored conversation and
 * delivery marking in turn. All launched work shares one supervisor job, so one failed coroutine
 * leaves the others running, and clear() cancels them all.
 */
package com.dranebex.core.network.services

import com.google.gson.JsonObject
import com.dranebex.core.DranebexCore
import com.dranebex.core.listeners.KusListenerManagerImpl
import com.dranebex.core.models.KusResult
import com.dranebex.core.models.chat.AttachmentPreview
import com.dranebex.core.models.chat.KusChatMessageDirection
import com.dranebex.core.models.chat.KusTypingIndicator
import com.dranebex.core.models.chat.KusTypingStatus
import com.dranebex.core.models.chat.TextPreview
import com.dranebex.core.models.pubnub.KusPubnubMessageEventType
import com.dranebex.core.models.pubnub.asChatMessage
import com.dranebex.core.models.pubnub.asConversation
import com.dranebex.core.models.pubnub.asKusConversationMergeData
import com.dranebex.core.models.pubnub.asSatisfaction
import com.dranebex.core.models.pubnub.asTypingStatus
import com.dranebex.core.models.pubnub.getMessageEvent
import com.dranebex.core.repository.KusTrackingTokenRepository
import com.dranebex.core.repository.chat.KusChatMessageRepository
import com.dranebex.core.repository.chat.KusConversationRepository
import com.dranebex.core.repository.chat.KusUserRepository
import com.dranebex.core.utils.log.KusLog
import com.pubnub.api.PubNub
import com.pubnub.api.callbacks.SubscribeCallback
import com.pubnub.api.models.consumer.PNStatus
import com.pubnub.api.models.consumer.pubsub.PNMessageResult
import com.pubnub.api.models.consumer.pubsub.PNPresenceEventResult
import com.pubnub.api.models.consumer.pubsub.PNSignalResult
import com.pubnub.api.models.consumer.pubsub.message_actions.PNMessageActionResult
import com.pubnub.api.models.consumer.pubsub.objects.PNObjectEventResult
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Pubnub event listener to perform various operations based on received event.
 */
internal class KusPubnubListener(
    private val chatMessageRepository: KusChatMessageRepository,
    private val conversationRepository: KusConversationRepository,
    private val userRepository: KusUserRepository,
    private val trackingTokenRepository: KusTrackingTokenRepository,
    private val pubnubApi: KusPubnubApi,
    private val listenerManager: KusListenerManagerImpl,
    private val defaultDispatcher: CoroutineDispatcher = Dispatchers.Default,
    private val job: CompletableJob = SupervisorJob(),
    private val scope: CoroutineScope = CoroutineScope(defaultDispatcher + job)
) : SubscribeCallback() {

    /**
     * Chat message events are launched onto the scope as a whole. The other handlers parse their
     * payload here on the callback thread and then launch their own coroutines.
     */
    override fun message(pubnub: PubNub, pnMessageResult: PNMessageResult) {
        KusLog.kusLogPubnub("Pubnub message callback : $pnMessageResult")
        try {
            // An event that getMessageEvent cannot decode yields null and is ignored.
            pnMessageResult.getMessageEvent()?.let {
                when (it.name) {
                    // Agent and user messages share one path; their direction is only checked
                    // later, inside onMessageReceived.
                    KusPubnubMessageEventType.AGENT_MESSAGE_RECEIVED,
                    KusPubnubMessageEventType.USER_MESSAGE_RECEIVED -> scope.launch(defaultDispatcher) {
                        onMessageReceived(pnMessageResult)
                    }
                    KusPubnubMessageEventType.CONVERSATION_ENDED -> onConversationEnded(
                        pnMessageResult
                    )
                    KusPubnubMessageEventType.CONVERSATION_DELETED -> onConversationDeleted(
                        pnMessageResult
                    )
                    KusPubnubMessageEventType.SESSION_UPDATE -> onSessionUpdate(pnMessageResult)
                    KusPubnubMessageEventType.CSAT -> onSatisfactionEventReceived(
                        pnMessageResult
                    )
                    KusPubnubMessageEventType.ASSISTANT_ENDED -> onAssistantEnded(
                        pnMessageResult
                    )
                    KusPubnubMessageEventType.CONVERSATION_MERGED -> onConversationMerged(
                        pnMessageResult
                    )
                    KusPubnubMessageEventType.CUSTOMER_DELETED -> onCustomerDeleted(
                        pnMessageResult
                    )
                    else -> Unit
                }
            }
        } catch (e: Exception) {
            // This only catches failures raised synchronously during dispatch and parsing.
            // Exceptions thrown inside coroutines launched above do not reach this block.
            KusLog.kusLogError("Error while handling pubnub message event", e)
        }
    }

    /**
     * Message actions, object events, presence and status are only logged and change no state.
     */
    override fun messageAction(pubnub: PubNub, pnMessageActionResult: PNMessageActionResult) {
        KusLog.kusLogPubnub("Pubnub messageAction callback : $pnMessageActionResult")
    }

    override fun objects(pubnub: PubNub, objectEvent: PNObjectEventResult) {
        KusLog.kusLogPubnub("Pubnub objects callback : $objectEvent")
    }

    override fun presence(pubnub: PubNub, pnPresenceEventResult: PNPresenceEventResult) {
        KusLog.kusLogPubnub("Pubnub presence callback : $pnPresenceEventResult")
    }

    /**
     * Only the typing-started and typing-ended statuses are forwarded. A signal that decodes to
     * any other status, or to null, is dropped.
     */
    override fun signal(pubnub: PubNub, pnSignalResult: PNSignalResult) {
        try {
            pnSignalResult.asTypingStatus()?.let { typingAction ->
                if (typingAction == KusTypingStatus.USER_TYPING_STARTED || typingAction == KusTypingStatus.USER_TYPING_ENDED) {
                    scope.launch(defaultDispatcher) {
                        // The conversation id is the channel name up to its first hyphen, so
                        // "abc-xyz" gives "abc". A channel name without a hyphen is used whole.
                        val conversationId = pnSignalResult.channel.split("-").first()

                        // A signal without a publisher is dropped, because the indicator needs a
                        // user id.
                        val userId = pnSignalResult.publisher ?: return@launch
                        // If the user lookup fails, the user is null, but the indicator is still
                        // sent with the id alone.
                        val user = userRepository.getUser(userId).dataOrNull

                        val typingIndicator = KusTypingIndicator(
                            conversationId,
                            userId,
                            user,
                            typingAction
                        )
                        listenerManager.onAgentIsTyping(
                            conversationId,
                            typingIndicator
                        )
                    }
                }
            }
        } catch (e: Exception) {
            KusLog.kusLogError("Error while handling pubnub signal event", e)
        }
    }

    override fun status(pubnub: PubNub, pnStatus: PNStatus) {
        KusLog.kusLogPubnub("Pubnub Status callback : $pnStatus")
    }

    private suspend fun onMessageReceived(pnMessageResult: PNMessageResult) {
        withContext(defaultDispatcher) {
            val conversationId = pnMessageResult.channel.split("-").first()
            // A payload that cannot be read as a chat message is dropped without notifying anyone.
            val message =
                pnMessageResult.asChatMessage() ?: return@withContext

            val transformedMessageResult =
                chatMessageRepository.transformMessage(conversationId, message)
            // If the transform fails, nothing is emitted and no state is changed for this message.
            if (transformedMessageResult !is KusResult.Success) {
                return@withContext
            }

            // add message
            listenerManager.onChatMessageReceived(
                conversationId,
                transformedMessageResult.data
            )

            // add message as part of preview
            val preview = if (transformedMessageResult.data.attachments.isNullOrEmpty()) {
                // A message without attachments previews its body, or "-" when the body is null.
                // Any attachment switches the preview to an attachment preview keyed by direction,
                // and the body text is ignored.
                TextPreview(transformedMessageResult.data.body ?: "-")
            } else {
                AttachmentPreview(transformedMessageResult.data.direction)
            }
            listenerManager.onPreviewChanged(conversationId, preview)

            // increment unread count if message is from agent
            var unreadCount: Int? = null
            // Only agent messages bump the unread count. For user messages unreadCount stays null,
            // so the stored conversation keeps its existing count below.
            if (transformedMessageResult.data.direction == KusChatMessageDirection.AGENT) {
                unreadCount =
                    conversationRepository.incrementUnreadCountInMap(
                        conversationId
                    )

                listenerManager.onUnreadCountChange(conversationId, unreadCount)
            }

            // fetch latest conversation data, if successful, update it and emit.
            val conversationResult = conversationRepository.getConversation(conversationId)
            // If the conversation cannot be fetched, listeners have already heard about the
            // message, preview and unread count. Only the stored conversation fields are left
            // unchanged.
            if (conversationResult is KusResult.Success) {
                conversationResult.data.apply {
                    unreadCount?.let {
                        unreadMessageCount = it
                    }
                    // The message's creation time becomes the conversation's last-message time.
                    lastMessageAt = transformedMessageResult.data.createdAt
                    this.preview = preview
                }

                listenerManager.onConversationLastMessageAtChanged(
                    conversationId,
                    transformedMessageResult.data.createdAt
                )

                // add the sender to the conversation's users if not yet known.
                transformedMessageResult.data.sentByUser?.let { user ->
                    val users =
                        conversationResult.data.users?.toMutableSet() ?: mutableSetOf()
                    // The set membership test uses the user objects' equality. The joined event
                    // therefore fires only the first time a sender is absent from the stored
                    // users; null users are treated as an empty set.
                    if (!users.contains(user)) {
                        listenerManager.onAgentJoined(conversationId, user)
                        users.add(user)
                        conversationResult.data.users = users
                    }
                }
                // The conversation is stored only after all the in-memory changes above have been
                // applied.
                conversationRepository.addOrReplace(conversationResult.data)
            }

            // mark as delivered in background.
            if (transformedMessageResult.data.direction == KusChatMessageDirection.AGENT) {
                // Delivery is marked only for agent messages, after the conversation has been
                // stored.
                chatMessageRepository.markAsDelivered(
                    conversationId,
                    listOf(transformedMessageResult.data)
                )
            }
        }
    }

    /**
     * The conversation id is taken before parsing. An event that does not parse as satisfaction
     * launches nothing.
     */
    private fun onSatisfactionEventReceived(pnMessageResult: PNMessageResult) {
        val conversationId = pnMessageResult.channel.split("-").first()
        pnMessageResult.asSatisfaction()?.let { satisfaction ->
            scope.launch {
                // increment unread count.
                val unreadCount =
                    conversationRepository.incrementUnreadCountInMap(conversationId)
                // Every CSAT event raises the unread count by one. Listeners then hear the unread
                // count, the satisfaction data and the preview, in that order.
                listenerManager.onUnreadCountChange(conversationId, unreadCount)
                listenerManager.onSatisfactionEventReceived(conversationId, satisfaction)
                // The preview text is the form's introduction, or "-" when the form or its
                // introduction is null.
                listenerManager.onPreviewChanged(
                    conversationId,
                    TextPreview(satisfaction.form?.introduction ?: "-")
                )
            }
        }
    }

    private fun onSessionUpdate(pnMessageResult: PNMessageResult) {
        try {
            // A non-object payload makes this cast throw. The exception is caught and logged
            // below.
            val message = pnMessageResult.message as JsonObject

            // This reads data.changes. If attributes.lockedAt.op is "remove", the conversation
            // named by the top-level id is reopened. Otherwise
            // relationships.customer.after.data.id is read as the new customer id. A missing key
            // along either path makes the JSON calls fail, and that error is logged below.
            val change = message.getAsJsonObject("data").getAsJsonObject("changes")

            // if this is a new vent session, conversation was un-ended and we received a session event.
            if (change.getAsJsonObject("attributes").has("lockedAt") &&
                change.getAsJsonObject("attributes").getAsJsonObject("lockedAt").get("op")
                    .asString == "remove"
            ) {
                val conversationId = message.get("id").asString ?: return
                reopenConversation(conversationId)
            } else {
                val afterId = change.getAsJsonObject("relationships")
                    .getAsJsonObject("customer")
                    .getAsJsonObject("after")

                val newCustomerId = afterId.getAsJsonObject("data").get("id").asString
                    ?: return

                onCustomerMerged(newCustomerId)
            }
        } catch (e: Exception) {
            KusLog.kusLogError(
                "Exception while converting PNMessageResult asMergedCustomerId",
                e
            )
        }
    }

    /**
     * The transformed conversation is flagged as deleted before listeners see it, and listeners
     * are notified before the repository records the deletion.
     */
    private fun onConversationDeleted(pnMessageResult: PNMessageResult) {
        KusLog.kusLogDebug("on conversation ended event received")
        pnMessageResult.asConversation()?.let { conversation ->
            scope.launch {
                val transformedConversation =
                    conversationRepository.transformConversation(conversation)
                transformedConversation.apply {
                    deleted = true
                }
                listenerManager.onConversationDeleted(transformedConversation)
                conversationRepository.markConversationDeleted(transformedConversation)
            }
        }
    }

    /**
     * Listeners are notified of the end before the repository marks the conversation ended.
     */
    private fun onConversationEnded(pnMessageResult: PNMessageResult) {
        KusLog.kusLogDebug("on conversation ended event received")
        pnMessageResult.asConversation()?.let { conversation ->
            scope.launch {
                val transformedConversation =
                    conversationRepository.transformConversation(conversation)
                listenerManager.onConversationEnded(transformedConversation)
                conversationRepository.markConversationEnded(transformedConversation)
            }
        }
    }

    private fun onConversationMerged(pnMessageResult: PNMessageResult) {
        KusLog.kusLogDebug("on conversation merged event received")

        // The source and target ids must both be present; if the payload or either id is missing,
        // the handler returns without launching anything.
        val kusConversationMergeData =
            pnMessageResult.asKusConversationMergeData() ?: return

        val sourceId =
            kusConversationMergeData.relationships?.source?.data?.id ?: return

        val targetId =
            kusConversationMergeData.relationships?.target?.data?.id ?: return

        scope.launch {
            // Both conversations must load. If either lookup fails, nothing is emitted.
            val sourceConversation =
                conversationRepository.getConversation(sourceId).dataOrNull ?: return@launch
            val targetConversation =
                conversationRepository.getConversation(targetId).dataOrNull ?: return@launch

            // mergedTo is set on the loaded source object handed to listeners. It is not written
            // back through the repository here.
            sourceConversation.apply {
                mergedTo = targetId
            }

            listenerManager.onConversationMerged(sourceConversation, targetConversation)
        }
    }

    private fun onAssistantEnded(pnMessageResult: PNMessageResult) {
        KusLog.kusLogDebug("on assistant ended event received")
        pnMessageResult.asConversation()?.let { conversation ->
            scope.launch {
                val transformedConversation =
                    conversationRepository.transformConversation(conversation)
                // Unlike the ended and deleted handlers, this one stores the conversation before
                // notifying listeners.
                conversationRepository.addOrReplace(transformedConversation)
                listenerManager.onAssistantEnded(transformedConversation)
            }
        }
    }

    private fun onCustomerDeleted(pnMessageResult: PNMessageResult) {
        scope.launch {
            // Listeners hear of the deletion before logout is attempted.
            listenerManager.onCustomerDeleted()
            try {
                // A failure from getInstance or logOut is treated as the core not being
                // initialized and is only logged.
                DranebexCore.getInstance().logOut()
            } catch (e: Exception) {
                KusLog.kusLogDebug("Dranebex not initialized, no logout required")
            }
        }
    }

    private fun onCustomerMerged(newCustomerId: String) {
        scope.launch {
            // The new customer id is stored before initAndSubscribe is called, and listeners are
            // told of the merge only after both steps.
            trackingTokenRepository.customerId = newCustomerId
            pubnubApi.initAndSubscribe()
            listenerManager.onCustomerMerged(newCustomerId)
        }
    }

    private fun reopenConversation(conversationId: String) {
        scope.launch {
            val reopenedConversationResult =
                conversationRepository.reopenConversation(conversationId)
            // A failed reopen emits nothing.
            if (reopenedConversationResult is KusResult.Success) {
                listenerManager.onConversationUnended(reopenedConversationResult.data)
            }
        }
    }

    /**
     * Cancelling the scope also cancels the shared job. Coroutines still running are cancelled,
     * and later launches on this scope never start, so the instance cannot handle events after
     * this.
     */
    fun clear() {
        scope.cancel()
    }
}
