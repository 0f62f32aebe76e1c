/*
 * Keeps the customer's three PubNub clients (conversation, meta for message actions, and push) and
 * runs the chat's PubNub tasks over them. subscribePubnub stores the settings and subscribes the
 * conversation client to each known conversation's shared channel, recording those channels in
 * conversationChannels. stop destroys whichever clients exist and clears that set.
 * initAndSubscribe starts again from the stored settings through InitializePubnubTask. await turns
 * PubNub's callback endpoints into suspend calls, and the history, delivery, typing and push code
 * all use it. Channel names come from each conversation's channel list, picked by channel type.
 */
package com.dranebex.core.network.services

import android.content.Context
import com.dranebex.core.models.KusChatSetting
import com.dranebex.core.models.KusResult
import com.dranebex.core.models.chat.KusChannelType
import com.dranebex.core.models.chat.KusChatMessage
import com.dranebex.core.models.chat.KusChatMessageDirection
import com.dranebex.core.models.chat.KusConversation
import com.dranebex.core.models.chat.KusTypingStatus
import com.dranebex.core.models.pubnub.KusTypingSignal
import com.dranebex.core.network.api.KusPubnubDranebexApi
import com.dranebex.core.utils.log.KusLog
import com.google.gson.JsonParser
import com.pubnub.api.Endpoint
import com.pubnub.api.PNConfiguration
import com.pubnub.api.PubNub
import com.pubnub.api.UserId
import com.squareup.moshi.Moshi
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * The customer's PubNub clients (conversations, receipts, push) and the tasks that run on them.
 * [conversations] gives the customer's known conversations, whose channels it subscribes to.
 */
internal class KusPubnubService(
    val context: Context,
    val service: KusPubnubDranebexApi,
    private val moshi: Moshi,
    private val customerId: () -> String?,
    private val conversations: suspend () -> List<KusConversation>,
    val ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
) : KusPubnubApi {
    /**
     * Read across threads: stop resets it, and logOut reads it to decide whether a push
     * deregistration may run.
     */
    @Volatile
    var isInitialised: Boolean = false
    /**
     * Cancelled by stop, which ends the re-auth loop held in this job.
     */
    var pubnubInitializationJob: Job? = null
    /**
     * The three clients must be assigned before use. Only subscribeConversation and stop check
     * isInitialized; any other access before that throws UninitializedPropertyAccessException.
     */
    lateinit var _pubnubConvo: PubNub
    lateinit var _pubnubMeta: PubNub
    lateinit var _pushNotificationPubnub: PubNub
    private var chatSetting: KusChatSetting? = null
    /**
     * Generated once per service instance and used as the PubNub user id only while there is no
     * customer id.
     */
    private val deviceId = UUID.randomUUID().toString()

    /** The shared-conversation channels subscribed for the customer's conversations' events. */
    val conversationChannels: MutableSet<String> = ConcurrentHashMap.newKeySet()

    /**
     * With customerId() returning null, the configuration uses the random deviceId, so that user
     * id changes with each new service instance.
     */
    fun createPNConfiguration(keySet: KusChatSetting.PubNubKeySet): PNConfiguration =
        PNConfiguration(UserId(customerId() ?: deviceId)).apply {
            publishKey = keySet.pubNubPubKey
            subscribeKey = keySet.pubNubSubKey
        }

    /**
     * Picks the first channel whose type string equals type.value. The result is null when the
     * channel list is null or when no channel matches.
     */
    private fun KusConversation.channel(type: KusChannelType): String? =
        channelInfo.data.channels?.firstOrNull { it.type == type.value }?.name

    /** Subscribes the conversation client to the channels of every known conversation. */
    suspend fun subscribePubnub(chatSetting: KusChatSetting): Boolean {
        // The settings are kept so that initAndSubscribe can start again with them later.
        this.chatSetting = chatSetting
        conversations().forEach { subscribeConversation(it) }
        return true
    }

    fun subscribeConversation(conversation: KusConversation) {
        // Before the conversation client exists, the call does nothing. Such a conversation is
        // subscribed only by a later subscribePubnub.
        if (!this::_pubnubConvo.isInitialized) return
        val channel = conversation.channel(KusChannelType.SHARED_CONVERSATION) ?: return
        // Recorded so that KusChatProvider.unsubscribeFromTypingStatus leaves this channel
        // subscribed. Being a set, a repeat subscription is stored once.
        conversationChannels.add(channel)
        _pubnubConvo.subscribe(listOf(channel))
    }

    /** Ends the re-auth loop and the clients of the last start. */
    fun stop() {
        // Every destroy is guarded, so stop can run before any start or twice in a row.
        pubnubInitializationJob?.cancel()
        if (this::_pubnubConvo.isInitialized) _pubnubConvo.destroy()
        // Cleared together with the conversation client, so the set never lists channels of a
        // destroyed client.
        conversationChannels.clear()
        if (this::_pubnubMeta.isInitialized) _pubnubMeta.destroy()
        if (this::_pushNotificationPubnub.isInitialized) _pushNotificationPubnub.destroy()
        isInitialised = false
    }

    /**
     * Starts PubNub again with the last settings. It runs apart from the caller, so that the
     * re-auth loop calling it is ended by the new start rather than the start by the loop's end.
     */
    override suspend fun initAndSubscribe() {
        // Without settings from an earlier subscribePubnub, there is nothing to start from, and
        // the call returns at once.
        val setting = chatSetting ?: return
        // The new scope is not a child of the caller. Cancelling the caller therefore ends only
        // the join, and the start runs on.
        CoroutineScope(ioDispatcher).launch { InitializePubnubTask(setting, this@KusPubnubService).initialize() }.join()
    }

    /**
     * A failed status resumes with its exception, or with an IllegalStateException when it has
     * none. Cancelling the coroutine does not cancel the PubNub request itself.
     */
    suspend fun await(endpoint: Endpoint<*>): Any? = suspendCancellableCoroutine { continuation ->
        endpoint.async { result, status ->
            if (status.error) continuation.resumeWithException(status.exception ?: IllegalStateException("PubNub call failed"))
            else continuation.resume(result)
        }
    }

    /**
     * An Error is rethrown as its exception, and any other non-success result becomes an empty
     * page.
     */
    override suspend fun fetchMessages(channelName: String, startTimetoken: Long?): KusResult.Success<List<Any>> =
        when (val result = ChatHistoryFetch(startTimetoken, this, channelName).execute()) {
            is KusResult.Success -> result
            is KusResult.Error -> throw result.exception
            else -> KusResult.Success(emptyList())
        }

    override suspend fun markAsDelivered(messageTimetoken: Long, channelName: String) {
        MarkAsDeliveredTask(messageTimetoken, this, channelName).execute()
    }

    /**
     * Conversations without a CONVERSATION channel are skipped. A failure while loading the
     * conversations comes back as an Error.
     */
    override suspend fun fetchAllChannelList(): KusResult<List<String>> = try {
        KusResult.Success(conversations().mapNotNull { it.channel(KusChannelType.CONVERSATION) })
    } catch (e: Exception) {
        KusResult.Error(e)
    }

    override suspend fun fetchMessagesWithoutDeliveryAction(channelName: String): Pair<String, List<KusChatMessage?>>? {
        // Returns null when no conversation owns the channel, or when that conversation has no
        // shared channel.
        val conversation = conversations().firstOrNull { it.channel(KusChannelType.CONVERSATION) == channelName } ?: return null
        val shared = conversation.channel(KusChannelType.SHARED_CONVERSATION) ?: return null
        // Delivery receipts are read from the CONVERSATION channel, while the messages come from
        // the shared channel.
        @Suppress("UNCHECKED_CAST")
        val delivered = (await(_pubnubMeta.getMessageActions(channelName)) as List<com.pubnub.api.models.consumer.message_actions.PNMessageAction>?)
            .orEmpty().filter { it.type == "delivery" }.map { it.messageTimetoken }.toSet()
        // Only the newest history page is checked. For example, with receipts at timetokens 100
        // and 200 and agent messages at 100 and 300, only the message at 300 is waiting.
        val waiting = fetchMessages(shared, null).data.filterIsInstance<KusChatMessage>()
            .filter { it.direction == KusChatMessageDirection.AGENT && it.pubnubTimetoken !in delivered }
        // A failure of the history read is thrown from fetchMessages and is not caught here.
        return if (waiting.isEmpty()) null else channelName to waiting
    }

    override suspend fun sendTypingStatus(typingStatus: KusTypingStatus, channelName: String): KusResult<Boolean> = try {
        // Moshi writes the signal, and parsing it back into a Gson tree makes PubNub send a JSON
        // object instead of a quoted string.
        val signal = moshi.adapter(KusTypingSignal::class.java).toJson(KusTypingSignal(typingStatus))
        await(_pubnubConvo.signal(channelName, JsonParser.parseString(signal)))
        KusResult.Success(true)
    } catch (e: Exception) {
        KusLog.kusLogError("Error while sending typing status on pubnub", e)
        KusResult.Error(e)
    }
}
