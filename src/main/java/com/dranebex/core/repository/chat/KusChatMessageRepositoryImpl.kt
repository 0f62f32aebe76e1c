/*
 * Loads, sends and marks chat messages for a conversation, drawing on a REST chat API and a PubNub
 * service and looking up conversations and users in other repositories. Each fetch path first
 * resolves the conversation, then gets raw items from PubNub or the REST API. All fetch paths then
 * pass those items through sortAndReturnMessages, which runs transformMessage on each message.
 * Delivery marking goes to the REST API once per call and to PubNub once per message that has a
 * timetoken. Attachment details fetched while sending are cached in a shared set that only clear
 * empties.
 */
package com.dranebex.core.repository.chat

import com.dranebex.core.exception.KusApplicationException
import com.dranebex.core.models.KusResult
import com.dranebex.core.models.chat.KusChannelType
import com.dranebex.core.models.chat.KusChatAttachment
import com.dranebex.core.models.chat.KusChatAttachmentMeta
import com.dranebex.core.models.chat.KusChatMessage
import com.dranebex.core.models.chat.KusChatMessageDirection
import com.dranebex.core.models.chat.KusChatMessageNetworkPostBody
import com.dranebex.core.models.chat.KusKbLastDeflectionData
import com.dranebex.core.models.chat.KusSatisfaction
import com.dranebex.core.models.chat.KusTypingStatus
import com.dranebex.core.models.chat.KusUploadAttachment
import com.dranebex.core.models.chat.KusUser
import com.dranebex.core.network.api.KusClientChatApi
import com.dranebex.core.network.services.KusPubnubApi
import com.dranebex.core.utils.log.KusLog
import com.squareup.moshi.Moshi
import java.time.ZonedDateTime
import java.time.Instant
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Every public method switches to ioDispatcher and turns exceptions into KusResult.Error after
 * logging. The exceptions are markNewAgentMessagesDelivered, which only logs, and clear, which
 * does no I/O. localAttachmentDetails is the attachment cache that fetchAttachmentDetails reads,
 * sendMessageWithAttachment fills and clear empties.
 */
internal class KusChatMessageRepositoryImpl(
    private val moshi: Moshi,
    private val service: KusClientChatApi,
    private val pubnubService: KusPubnubApi,
    private val conversationRepository: KusConversationRepository,
    private val userRepository: KusUserRepository,
    private var localAttachmentDetails: HashSet<KusChatAttachment> = hashSetOf(),
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO
) : KusChatMessageRepository {
    override suspend fun fetchChatMessages(
        conversationId: String,
        page: Int,
        pageSize: Int,
        startTimeToken: Long?
    ): KusResult<List<Any>> {
        return withContext(ioDispatcher) {
            try {
                // A missing or failed conversation lookup stops here with an error, before PubNub
                // is contacted.
                val conversationResult = conversationRepository.getConversation(conversationId)
                if (conversationResult !is KusResult.Success) {
                    KusLog.kusLogError("Error while fetching chat messages. Conversation with id $conversationId not found")
                    return@withContext KusResult.Error<List<Any>>(
                        KusApplicationException("Error while fetching chat messages. Conversation with id $conversationId not found")
                    )
                }
                val pubnubAccessToken = conversationResult
                // With no caller token, the conversation's createdAt is parsed and its epoch
                // seconds are multiplied by 10000000. For example, epoch second 1000 becomes start
                // token 10,000,000,000.
                val startTimeToken =
                    startTimeToken ?: ZonedDateTime.parse(pubnubAccessToken.data.createdAt).toEpochSecond() * 10000000

                // The channel is the first one whose type matches SHARED_CONVERSATION. Unlike
                // markAsDelivered and sendTypingStatus, no match does not return an error here; it
                // passes an empty name on to fetchMessages.
                val pubnubMessagesResponse =
                    pubnubService.fetchMessages(
                        channelName = pubnubAccessToken.data.channelInfo.data.channels?.firstOrNull { it.type == KusChannelType.SHARED_CONVERSATION.value }?.name
                            ?: "",
                        startTimetoken = startTimeToken
                    )
                sortAndReturnMessages(pubnubMessagesResponse.data, conversationId)
            } catch (exception: Exception) {
                KusLog.kusLogError("Error while fetching chat messages", exception)
                KusResult.Error(exception)
            }
        }
    }

    override suspend fun fetchChatMessagesBeforeTimestamp(
        conversationId: String,
        timestamp: Long?,
        pageSize: Int
    ): KusResult<List<Any>> {
        return withContext(ioDispatcher) {
            try {
                val conversationResult = conversationRepository.getConversation(conversationId)
                if (conversationResult !is KusResult.Success) {
                    KusLog.kusLogError("Error while fetching chat messages. Conversation with id $conversationId not found")
                    return@withContext KusResult.Error<List<Any>>(
                        KusApplicationException("Error while fetching chat messages. Conversation with id $conversationId not found")
                    )
                }
                // The epoch-millisecond timestamp becomes an ISO instant string, so 0 turns into
                // "1970-01-01T00:00:00Z". A null timestamp is passed on as null.
                val timestampISO = timestamp?.let { DateTimeFormatter.ISO_INSTANT.format(Instant.ofEpochMilli(it)) }
                val pagedResponse =
                    service.getChatMessagesBeforeTimestamp(conversationId, timestampISO, pageSize)
                // If the response has no data, the non-null assertion throws and the catch below
                // turns it into an error result.
                sortAndReturnMessages(pagedResponse.data!!, conversationId)
            } catch (exception: Exception) {
                KusLog.kusLogError("Error while fetching chat messages", exception)
                KusResult.Error(exception)
            }
        }
    }

    override suspend fun fetchHistoricChatMessages(
        conversationId: String,
        page: Int,
        pageSize: Int
    ): KusResult<List<Any>> {
        return withContext(ioDispatcher) {
            try {
                val conversationResult = conversationRepository.getConversation(conversationId)
                if (conversationResult !is KusResult.Success) {
                    KusLog.kusLogError("Error while fetching chat messages. Conversation with id $conversationId not found")
                    return@withContext KusResult.Error<List<Any>>(
                        KusApplicationException("Error while fetching chat messages. Conversation with id $conversationId not found")
                    )
                }
                val pagedResponse =
                    service.getHistoricChatMessages(conversationId, page, pageSize)
                // Same sorting path as the other fetches, so historic pages come back in the same
                // order and shape.
                sortAndReturnMessages(pagedResponse.data!!, conversationId)
            } catch (exception: Exception) {
                KusLog.kusLogError("Error while fetching chat messages", exception)
                KusResult.Error(exception)
            }
        }
    }

    /**
     * Transforms the chat messages, sorts them by their creation date and
     * appends the satisfaction survey, if any, at the end of the list.
     */
    private suspend fun sortAndReturnMessages(
        response: List<Any?>,
        conversationId: String,
    ): KusResult.Success<List<Any>> {
        var kusSatisfaction: KusSatisfaction? = null
        // Holds only transformed KusChatMessage values, which is why the cast in the sort below
        // always holds.
        val filteredMessages = mutableListOf<Any>()
        response.forEach { any ->
            if (any is KusChatMessage) {
                // A message whose transformation fails gives no data and is dropped, not reported.
                transformMessage(conversationId, any).dataOrNull?.let {
                    filteredMessages.add(it)
                }
            }
            // If the response holds several satisfaction items, the last one seen wins; any other
            // item type is ignored.
            if (any is KusSatisfaction) kusSatisfaction = any
        }
        val sortedMessages = filteredMessages.sortedBy { (it as KusChatMessage).createdAt }
        val messagesList = sortedMessages.toMutableList()
        // The survey is added after sorting, so it always ends the list whatever its own time.
        kusSatisfaction?.let { messagesList.add(it) }
        return KusResult.Success(messagesList)
    }

    override suspend fun markAsDelivered(
        conversationId: String,
        messages: List<KusChatMessage>
    ): KusResult<Boolean> {
        return withContext(ioDispatcher) {
            try {
                val conversationResult = conversationRepository.getConversation(conversationId)
                if (conversationResult !is KusResult.Success) {
                    KusLog.kusLogError("Error while marking message as delivered. Conversation with id $conversationId does not exist")
                    return@withContext KusResult.Error<Boolean>(
                        KusApplicationException("Error while marking message as delivered. Conversation with id $conversationId does not exist")
                    )
                }
                // Delivery uses the CONVERSATION-type channel, not the SHARED_CONVERSATION channel
                // used for fetching and typing status.
                val channelName =
                    conversationResult.data.channelInfo.data.channels?.firstOrNull { it.type == KusChannelType.CONVERSATION.value }?.name
                        ?: return@withContext KusResult.Error(
                            KusApplicationException("Error while marking message as delivered. Channel name not found in pubnub")
                        )
                // Ids are sent in one comma-joined string, so messages with ids "a" and "b" give
                // "a,b".
                val messageIds = messages.joinToString(",") {
                    it.id
                }
                // The REST call comes before the PubNub actions. If a later PubNub call throws,
                // the REST marking has already happened even though an error is returned.
                service.markAsDelivered(
                    conversationId,
                    messageIds
                )
                messages.forEach { message ->
                    val pubnubTimetoken = message.pubnubTimetoken ?: return@forEach
                    pubnubService.markAsDelivered(
                        pubnubTimetoken.toLong(),
                        channelName
                    )
                }
                KusResult.Success(true)
            } catch (exception: Exception) {
                KusLog.kusLogError("Error while marking message as delivered", exception)
                KusResult.Error(KusApplicationException("Error while marking message as delivered ${exception.localizedMessage}"))
            }
        }
    }

    override suspend fun markNewAgentMessagesDelivered() {
        withContext(ioDispatcher) {
            try {
                // Caps how many messages go into each markAsDelivered call.
                val maxBatchLimit = 10
                val channelListResult = pubnubService.fetchAllChannelList()
                // A failed channel list ends the method silently, with nothing marked.
                if (channelListResult !is KusResult.Success) {
                    return@withContext
                }
                channelListResult.data
                    .forEach {
                        val messagesWithoutDelivered =
                            pubnubService.fetchMessagesWithoutDeliveryAction(it) ?: return@forEach
                        val channelName = messagesWithoutDelivered.first
                        val chatMessages = messagesWithoutDelivered.second.filterNotNull()
                        val messagesSize = chatMessages.size
                        // Batches are taken in order. For example, 23 messages give the ranges
                        // 0–10, 10–20 and 20–23.
                        for (startIndex in 0 until messagesSize step maxBatchLimit) {
                            val endIndex = minOf(startIndex + maxBatchLimit, messagesSize)
                            val batchList = chatMessages.subList(startIndex, endIndex)
                            // The conversation id is the part of the channel name before the first
                            // "-", so "abc-xyz" gives "abc". Error results from markAsDelivered
                            // are ignored here.
                            markAsDelivered(channelName.split("-").first(), batchList)
                        }
                    }
            } catch (exception: Exception) {
                KusLog.kusLogError("Error while marking message as delivered on init", exception)
            }
        }
    }

    override suspend fun sendMessageWithAttachment(
        message: String,
        payload: String,
        lastDeflectionData: KusKbLastDeflectionData?,
        attachments: List<KusChatAttachment>,
        conversationId: String
    ): KusResult<KusChatMessage> {
        return withContext(ioDispatcher) {
            try {
                // Detail lookups only fill the cache. Each attachment id is kept in its original
                // order even when its detail fetch returns null.
                val attachmentIds = attachments.map { attachment ->
                    val attachmentDetails = fetchAttachmentDetails(conversationId, attachment.id)
                    attachmentDetails?.let {
                        localAttachmentDetails.add(it)
                    }
                    attachment.id
                }
                val response =
                    postMessage(
                        payload = payload,
                        message = message,
                        lastDeflectionData = lastDeflectionData,
                        conversationId = conversationId,
                        attachmentIds = attachmentIds
                    )
                // The posted message goes through the same transformation as fetched messages, so
                // its sender and URLs are filled in.
                transformMessage(conversationId, response)
            } catch (exception: Exception) {
                KusLog.kusLogError("Error while sending a chat message with attachments", exception)
                KusResult.Error(exception)
            }
        }
    }

    override suspend fun sendTypingStatus(
        conversationId: String,
        typingStatus: KusTypingStatus
    ): KusResult<Boolean> {
        return withContext(ioDispatcher) {
            try {
                val conversationResult = conversationRepository.getConversation(conversationId)
                if (conversationResult !is KusResult.Success) {
                    KusLog.kusLogError("Error while sending typing status. Conversation with id $conversationId does not exist")
                    return@withContext KusResult.Error<Boolean>(
                        KusApplicationException("Error while sending typing status. Conversation with id $conversationId does not exist")
                    )
                }
                val channelName =
                    conversationResult.data.channelInfo.data.channels?.firstOrNull { it.type == KusChannelType.SHARED_CONVERSATION.value }?.name
                        ?: return@withContext KusResult.Error(
                            KusApplicationException("Error while sending typing status. Channel name not found in pubnub")
                        )
                // Whatever result the PubNub service returns becomes this method's result.
                pubnubService.sendTypingStatus(
                    typingStatus,
                    channelName
                )
            } catch (exception: Exception) {
                KusLog.kusLogError("Error while sending typing status", exception)
                KusResult.Error(KusApplicationException("Error while sending typing status ${exception.localizedMessage}"))
            }
        }
    }

    override suspend fun transformMessage(
        conversationId: String,
        chatMessage: KusChatMessage
    ): KusResult<KusChatMessage> {
        return withContext(ioDispatcher) {
            try {
                // May do a network fetch for agent messages, so it runs before the copy is built.
                val sentByUser = getSentByUser(chatMessage)
                KusResult.Success(
                    chatMessage.copy(
                        sentByUser = sentByUser,
                        imageUrls = chatMessage.getImageUrls(conversationId = conversationId),
                        fileUrls = chatMessage.getFileAttachmentUrls(conversationId = conversationId)
                    )
                )
            } catch (exception: Exception) {
                KusLog.kusLogError("Error while transforming chat message", exception)
                KusResult.Error(exception)
            }
        }
    }

    override suspend fun uploadAttachments(attachments: List<KusUploadAttachment>): KusResult<List<KusChatAttachment>> {
        return withContext(ioDispatcher) {
            try {
                // Empty input returns at once, without asking the API for upload metadata.
                if (attachments.isEmpty()) {
                    return@withContext KusResult.Success(emptyList())
                }
                val response =
                    service.uploadChatAttachmentMeta(attachments = attachments)
                // Pairs each file with the metadata at the same position; zip stops at the shorter
                // list. An upload failure is rethrown by uploadAttachmentOnS3 and turns the whole
                // call into an error.
                attachments.zip(response.data) { attachment, uploadMeta ->
                    uploadAttachmentOnS3(attachment, uploadMeta)
                }
                // Returns the metadata from the API, not anything returned by the uploads.
                KusResult.Success(response.data)
            } catch (exception: Exception) {
                KusLog.kusLogError("Error while uploading chat attachment", exception)
                KusResult.Error(exception)
            }
        }
    }

    override fun clear() {
        // Empties the attachment cache, so later lookups go back to the network.
        localAttachmentDetails.clear()
    }

    private suspend fun fetchAttachmentDetails(
        messageId: String,
        attachmentId: String
    ): KusChatAttachment? {
        return withContext(ioDispatcher) {
            try {
                // A cached entry with the same id is used first. A failed network lookup is logged
                // and returns null rather than failing the send.
                return@withContext localAttachmentDetails.find { it.id == attachmentId }
                    ?: service.getAttachmentDetails(messageId, attachmentId)
            } catch (exception: Exception) {
                KusLog.kusLogError("Error while fetching chat attachment details", exception)
                null
            }
        }
    }

    private suspend fun uploadAttachmentOnS3(
        attachment: KusUploadAttachment,
        uploadMeta: KusChatAttachmentMeta
    ) {
        withContext(ioDispatcher) {
            try {
                service.uploadAttachmentOnS3(
                    uploadMeta.uploadMetaInfo.uploadLink,
                    attachment.file,
                    uploadMeta.uploadMetaInfo.uploadLinkUpload.fields
                )
            } catch (exception: Exception) {
                KusLog.kusLogError("Error while uploading attachment on s3", exception)
                // Rethrows after logging so that uploadAttachments reports the failure instead of
                // a success.
                throw exception
            }
        }
    }

    private suspend fun postMessage(
        message: String,
        payload: String,
        lastDeflectionData: KusKbLastDeflectionData? = null,
        attachmentIds: List<String>,
        conversationId: String
    ): KusChatMessage {
        // Built before the dispatcher switch; only the network post runs on ioDispatcher.
        val chatMessageNetworkPostBody = KusChatMessageNetworkPostBody(
            conversationId = conversationId,
            message = message,
            payload = payload,
            lastDeflectionData = lastDeflectionData,
            attachmentIds = attachmentIds,
        )
        return withContext(ioDispatcher) {
            service.postChatMessage(chatMessageNetworkPostBody)
        }
    }

    private suspend fun getSentByUser(chatMessage: KusChatMessage): KusUser? {
        return withContext(ioDispatcher) {
            when {
                // Messages from the local user take the stored user, with no network call.
                chatMessage.isSelf -> {
                    userRepository.getUserFromPreferences()
                }

                chatMessage.direction == KusChatMessageDirection.AGENT -> {
                    // An agent message with no creator id gives no user, and a failed fetch also
                    // gives null through dataOrNull.
                    val creatorId = chatMessage.creator?.id ?: return@withContext null
                    userRepository.fetchUser(creatorId).dataOrNull
                }

                else -> {
                    // Any other direction keeps the creator embedded in the message as it is.
                    chatMessage.creator
                }
            }
        }
    }

}
