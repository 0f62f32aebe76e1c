/*
 * Serves the SDK's chat features. It combines the REST service, the PubNub service and the chat
 * repositories. It registers itself as a chat listener, so conversation changes republish the
 * unread count and the active conversation ids to LiveData. Chat settings are cached after the
 * first good load. The cache is cleared by init, changeActiveAssistant, overrideBrand and logOut,
 * and the next getChatSettings loads again. Most network calls go through call, which logs a
 * thrown exception and returns it as a KusResult.Error. The suspend methods run in the caller's
 * context; only presence and push deregistration are launched on the provider's own IO scope.
 */
package com.dranebex.core.providers

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.dranebex.core.DranebexCore
import com.dranebex.core.exception.KusApplicationException
import com.dranebex.core.exception.KusConversationClosedException
import com.dranebex.core.exception.KusMissingPropertyException
import com.dranebex.core.listeners.KusChatListener
import com.dranebex.core.listeners.KusListenerManagerImpl
import com.dranebex.core.models.KusChatAvailability
import com.dranebex.core.models.KusChatSetting
import com.dranebex.core.models.KusResult
import com.dranebex.core.models.KusSchedule
import com.dranebex.core.models.chat.KusActiveAssistant
import com.dranebex.core.models.chat.KusAssistant
import com.dranebex.core.models.chat.KusChannelType
import com.dranebex.core.models.chat.KusChatMessage
import com.dranebex.core.models.chat.KusConversation
import com.dranebex.core.models.chat.KusKbLastDeflectionData
import com.dranebex.core.models.chat.KusMessageAction
import com.dranebex.core.models.chat.KusSatisfaction
import com.dranebex.core.models.chat.KusSatisfactionNetworkPostBody
import com.dranebex.core.models.chat.KusTypingStatus
import com.dranebex.core.models.chat.KusUploadAttachment
import com.dranebex.core.models.pubnub.KusPresenceEvent
import com.dranebex.core.network.api.KusClientChatApi
import com.dranebex.core.network.api.KusConversationCreateBody
import com.dranebex.core.network.api.KusPresenceBody
import com.dranebex.core.network.api.KusReadBody
import com.dranebex.core.network.services.DeregisterDeviceTask
import com.dranebex.core.network.services.InitializePubnubTask
import com.dranebex.core.network.services.KusPubnubService
import com.dranebex.core.repository.KusTrackingTokenRepository
import com.dranebex.core.repository.chat.KusChatMessageRepository
import com.dranebex.core.repository.chat.KusConversationRepository
import com.dranebex.core.repository.chat.KusUserRepository
import com.dranebex.core.utils.log.KusLog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * The chat API of the SDK: settings and availability, conversations, messages, typing, receipts,
 * satisfaction, and the customer's session.
 */
class KusChatProvider internal constructor(
    private val service: KusClientChatApi,
    private val pubnubService: KusPubnubService,
    private val chatMessageRepository: KusChatMessageRepository,
    private val conversationRepository: KusConversationRepository,
    private val userRepository: KusUserRepository,
    private val trackingTokenRepository: KusTrackingTokenRepository,
    private val pushRegistrationProvider: KusPushRegistrationProvider,
    val listenerManager: KusListenerManagerImpl,
) : KusChatListener {
    /**
     * Because of the SupervisorJob, a failing launched task does not cancel the other tasks in
     * this scope.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    /**
     * Updated with postValue, since updates come from IO threads. Several posts made before the
     * main thread runs may reach observers as only the last value.
     */
    private val unreadCount = MutableLiveData(0)
    private val activeConversationIds = MutableLiveData<Set<String>>(emptySet())
    private var chatSettings: KusChatSetting? = null
    /**
     * Time of the last successful settings load; greeting messages are dated from it.
     */
    private var settingsLoadedAt = 0L

    init {
        // Registering here routes the listener callbacks below to publishCounts.
        listenerManager.addListener(this)
    }

    private fun publishCounts() {
        unreadCount.postValue(conversationRepository.unreadCount)
        activeConversationIds.postValue(conversationRepository.activeConversationIds)
    }

    /**
     * These callbacks ignore their arguments and reread the totals from the repository.
     */
    override fun onUnreadCountChange(conversationId: String, unreadCount: Int) = publishCounts()
    override fun onConversationEnded(conversation: KusConversation) = publishCounts()
    override fun onConversationDeleted(conversation: KusConversation) = publishCounts()
    override fun onConversationUnended(conversation: KusConversation) = publishCounts()

    /** Loads the settings and starts PubNub, as at start-up; then marks waiting agent messages delivered. */
    suspend fun init() {
        // Clearing the cache forces init to load the settings from the server again.
        chatSettings = null
        when (val settings = getChatSettings()) {
            is KusResult.Success -> if (InitializePubnubTask(settings.data, pubnubService).initialize()) {
                markNewAgentMessagesDelivered()
            }
            is KusResult.Error -> KusLog.kusLogError("Chat settings could not be loaded", settings.exception)
            else -> Unit
        }
    }

    suspend fun getChatSettings(): KusResult<KusChatSetting> {
        // A cached setting is returned without any network call.
        chatSettings?.let { return KusResult.Success(it) }
        val options = DranebexCore.dranebexOptions
        // Only an assistant given by id is sent; the default assistant sends none.
        val assistant = (options?.activeAssistant as? KusActiveAssistant.WithId)?.assistantId
        return when (val result = call("fetching chat settings") { service.getChatSettings(options?.brandId, assistant) }) {
            is KusResult.Success -> {
                // Settings without a teamName are rejected and not cached, so the next call tries
                // the server again.
                if (result.data.teamName == null) KusResult.Error(KusMissingPropertyException("teamName"))
                else result.also {
                    chatSettings = it.data
                    settingsLoadedAt = System.currentTimeMillis()
                }
            }
            else -> result
        }
    }

    suspend fun isChatAvailable(): KusResult<KusChatAvailability> {
        val settings = getChatSettings()
        // A settings error ends the check before availability is asked.
        if (settings is KusResult.Error<*>) return KusResult.Error(settings.exception)
        // Settings that say KUS_DISABLED answer at once, without the availability call.
        if (settings.dataOrNull?.availability == KusChatAvailability.KUS_DISABLED) return KusResult.Success(KusChatAvailability.KUS_DISABLED)
        return call("fetching chat availability") {
            val answer = service.getChatAvailability(DranebexCore.dranebexOptions?.businessScheduleId)["availability"]
            // A missing "availability" key, or a value that matches no enum constant name, gives
            // KUS_OFFLINE.
            KusChatAvailability.values().firstOrNull { it.name == answer } ?: KusChatAvailability.KUS_OFFLINE
        }
    }

    suspend fun changeActiveAssistant(activeAssistant: KusActiveAssistant): KusResult<KusAssistant> {
        // The cache is always dropped. A WithId assistant is only fetched, while Default reloads
        // the settings to find its assistant id.
        chatSettings = null
        return when (activeAssistant) {
            is KusActiveAssistant.WithId -> overrideAssistant(activeAssistant.assistantId)
            // Any result other than Success or Error from the settings becomes Loading.
            KusActiveAssistant.Default -> when (val settings = getChatSettings()) {
                is KusResult.Success -> settings.data.assistantId()?.let { overrideAssistant(it) }
                    ?: KusResult.Error(KusApplicationException("The chat settings name no assistant"))
                is KusResult.Error<*> -> KusResult.Error(settings.exception)
                else -> KusResult.Loading
            }
        }
    }

    /**
     * Only fetches the assistant; the cached settings and the SDK options are left as they are.
     */
    suspend fun overrideAssistant(assistantId: String): KusResult<KusAssistant> =
        call("fetching the assistant") { service.getAssistant(assistantId) }

    suspend fun overrideBrand(brandId: String): KusResult<KusChatSetting> {
        // Dropping the cache makes the next settings load go to the server.
        chatSettings = null
        return getChatSettings()
    }

    /**
     * Only fetches the schedule and keeps nothing of it.
     */
    suspend fun overrideBusinessSchedule(scheduleId: String): KusResult<KusSchedule> =
        call("fetching the business schedule") { service.getSchedule(scheduleId) }

    fun observeUnreadCount(): LiveData<Int> = unreadCount

    fun observeActiveConversationIds(): LiveData<Set<String>> = activeConversationIds

    fun sendPresenceActivity(event: KusPresenceEvent) {
        // Fire-and-forget: a failure is logged by call and the result is dropped.
        scope.launch { call("sending presence") { service.postPresence(KusPresenceBody(event.name)) } }
    }

    fun addChatListener(listener: KusChatListener) = listenerManager.addListener(listener)

    fun removeChatListener(listener: KusChatListener) = listenerManager.removeListener(listener)

    suspend fun getConversations(): KusResult<List<KusConversation>> =
        conversationRepository.fetchConversations().also { publishCounts() }

    suspend fun getConversation(conversationId: String): KusResult<KusConversation> =
        conversationRepository.getConversation(conversationId)

    suspend fun fetchConversation(conversationId: String): KusResult<KusConversation> =
        conversationRepository.fetchConversation(conversationId)

    /** Starts a conversation with the customer's first messages (and files). */
    suspend fun createConversation(
        title: String,
        messages: List<String>,
        attachments: List<KusUploadAttachment> = emptyList(),
        messageAction: KusMessageAction? = null,
    ): KusResult<KusConversation> {
        // Files are uploaded first. An upload error returns before any conversation is created.
        val uploaded = chatMessageRepository.uploadAttachments(attachments)
        if (uploaded is KusResult.Error<*>) return KusResult.Error(uploaded.exception)
        val options = DranebexCore.dranebexOptions
        return call("creating a conversation") {
            service.createConversation(
                KusConversationCreateBody(
                    title, messages, uploaded.dataOrNull.orEmpty().map { it.id }, messageAction?.value,
                    options?.brandId, (options?.activeAssistant as? KusActiveAssistant.WithId)?.assistantId,
                    options?.businessScheduleId,
                )
            )
        }.also { result ->
            if (result is KusResult.Success) {
                // Storing, notifying listeners and republishing counts happen only when creation
                // succeeded.
                conversationRepository.addOrReplace(result.data)
                listenerManager.onConversationCreated(result.data)
                publishCounts()
            }
        }
    }

    /** Messages of the conversation: a PubNub history page before [timetoken] (ms), or all when null. */
    suspend fun fetchChatMessages(conversationId: String, direction: Int = 1, limit: Int = 100, timetoken: Long? = null): KusResult<List<Any>> =
        chatMessageRepository.fetchChatMessages(conversationId, direction, limit, timetoken?.let { it * 10_000 } ?: Long.MAX_VALUE)

    /**
     * beforeTimestamp is passed on unchanged to the repository, which pages back from it.
     */
    suspend fun getChatMessagesBeforeTimestamp(conversationId: String, beforeTimestamp: Long?, size: Int = 100): KusResult<List<Any>> =
        chatMessageRepository.fetchChatMessagesBeforeTimestamp(conversationId, beforeTimestamp, size)

    /** The greeting messages of the settings, dated when the settings were loaded. */
    suspend fun getInitialMessages(): KusResult<List<KusChatMessage>> = when (val settings = getChatSettings()) {
        is KusResult.Success -> KusResult.Success(settings.data.initialMessages.orEmpty().mapIndexed { index, initial ->
            KusChatMessage(id = "initial-$index", createdAt = settingsLoadedAt + index, body = initial.body, direction = initial.direction)
        })
        is KusResult.Error<*> -> KusResult.Error(settings.exception)
        else -> KusResult.Loading
    }

    /** The timetoken of the last receipt the customer left on each of the channels. */
    suspend fun getTimeTokenMap(channels: List<String>): Map<String, Long>? = try {
        // Channels are queried one after another. Each gets its highest "read" action timetoken,
        // or 0 when it has none; for example, reads at 5 and 9 give 9. Any failure returns null
        // for the whole map.
        channels.associateWith { channel ->
            @Suppress("UNCHECKED_CAST")
            (pubnubService.await(pubnubService._pubnubMeta.getMessageActions(channel)) as List<com.pubnub.api.models.consumer.message_actions.PNMessageAction>?)
                .orEmpty().filter { it.type == "read" }.maxOfOrNull { it.messageTimetoken } ?: 0L
        }
    } catch (e: Exception) {
        KusLog.kusLogError("Error while reading the last read timetokens", e)
        null
    }

    suspend fun markRead(conversationId: String, messageIds: List<String>) {
        // A failed read call is only logged. The local unread count is reset either way.
        call("marking messages read") { service.markRead(conversationId, KusReadBody(messageIds)) }
        conversationRepository.resetUnreadCount(conversationId)
        publishCounts()
    }

    suspend fun sendMessageWithAttachments(
        message: String,
        messageAction: KusMessageAction?,
        attachments: List<KusUploadAttachment>,
        conversationId: String,
        lastDeflectionData: KusKbLastDeflectionData? = null,
    ): KusResult<KusChatMessage> {
        // Same order as createConversation: an upload failure stops the send before any message is
        // posted.
        val uploaded = chatMessageRepository.uploadAttachments(attachments)
        if (uploaded is KusResult.Error<*>) return KusResult.Error(uploaded.exception)
        // With no message action, an empty string is sent as its value.
        val sent = chatMessageRepository.sendMessageWithAttachment(
            message, messageAction?.value ?: "", lastDeflectionData, uploaded.dataOrNull.orEmpty(), conversationId
        )
        // The server answers 409 when the conversation has ended.
        if (sent is KusResult.Error && (sent.exception as? retrofit2.HttpException)?.code() == 409) {
            return KusResult.Error(KusConversationClosedException("Conversation $conversationId has ended"))
        }
        // Any other error, and every success, is returned unchanged.
        return sent
    }

    suspend fun sendTypingStatus(conversationId: String, typingStatus: KusTypingStatus): KusResult<Boolean> =
        chatMessageRepository.sendTypingStatus(conversationId, typingStatus)

    suspend fun subscribeToTypingStatus(channelName: String) {
        // Throws if the conversation client has not been set yet.
        pubnubService._pubnubConvo.subscribe(listOf(channelName))
    }

    /** The channel stays subscribed when it is a conversation's that the core listens to for its events. */
    suspend fun unsubscribeFromTypingStatus(channelName: String) {
        if (channelName !in pubnubService.conversationChannels) pubnubService._pubnubConvo.unsubscribe(listOf(channelName))
    }

    suspend fun submitSatisfactionForm(
        conversationSatisfactionId: String,
        networkSatisfactionPostBody: KusSatisfactionNetworkPostBody,
        conversationId: String,
    ): KusResult<KusSatisfaction> = call("submitting the satisfaction form") {
        service.submitSatisfaction(conversationSatisfactionId, networkSatisfactionPostBody)
    }

    suspend fun endConversation(conversationId: String): KusResult<KusConversation> =
        call("ending the conversation") { service.endConversation(conversationId) }.also { result ->
            if (result is KusResult.Success) {
                // The conversation is transformed once, and that same object is stored as ended
                // and given to listeners.
                val ended = conversationRepository.transformConversation(result.data)
                conversationRepository.markConversationEnded(ended)
                listenerManager.onConversationEnded(ended)
            }
        }

    suspend fun markNewAgentMessagesDelivered() {
        // Refreshes the conversations before marking; a failed fetch does not stop the marking.
        conversationRepository.fetchConversations()
        publishCounts()
        chatMessageRepository.markNewAgentMessagesDelivered()
    }

    /** Forgets the customer on this device: token, conversations, PubNub and the push registration. */
    fun logOut() {
        // Both values are read before stop and forget run, because stop clears isInitialised and
        // forget removes the stored token.
        val deviceToken = pushRegistrationProvider.deviceToken
        val pushReady = pubnubService.isInitialised
        scope.launch {
            // Deregistration runs on the provider's scope, so logOut returns without waiting for
            // it.
            if (deviceToken != null && pushReady) DeregisterDeviceTask(pubnubService, deviceToken).execute()
        }
        pubnubService.stop()
        pushRegistrationProvider.forget()
        trackingTokenRepository.clear()
        conversationRepository.clear()
        chatMessageRepository.clear()
        userRepository.clear()
        // Dropping the cached settings makes the next session load them from the server.
        chatSettings = null
        // Posts the totals after the repositories were cleared.
        publishCounts()
    }
}
