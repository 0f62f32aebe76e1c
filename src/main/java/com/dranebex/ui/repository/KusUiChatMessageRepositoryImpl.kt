/*
 * Holds the display-ready message list and the current conversation for a chat screen, and
 * publishes both through LiveData. Fetched, sent or live chat messages go through splitMessages,
 * which cuts each one into text, image and attachment pieces. The pieces then enter the shared
 * _chatMessages list. Every write to that list holds a lock on the list itself and republishes an
 * immutable copy. fetchChatMessages walks pagingStep from the recent pages to older history, and
 * clear and onCustomerDeleted set it back to the first step. Live events for new messages,
 * satisfactions and typing are applied only when their conversation id matches
 * _currentConversation, so the conversation must be set before they arrive.
 */
package com.dranebex.ui.repository

import android.os.Looper
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import com.dranebex.core.models.KusResult
import com.dranebex.core.models.chat.KusChatMessage
import com.dranebex.core.models.chat.KusChatMessageDirection
import com.dranebex.core.models.chat.KusConversation
import com.dranebex.core.models.chat.KusKbLastDeflectionData
import com.dranebex.core.models.chat.KusMessageAction
import com.dranebex.core.models.chat.KusSatisfaction
import com.dranebex.core.models.chat.KusSatisfactionNetworkPostBody
import com.dranebex.core.models.chat.KusTypingIndicator
import com.dranebex.core.models.chat.KusTypingStatus
import com.dranebex.core.models.chat.KusUploadAttachment
import com.dranebex.core.models.chat.KusUser
import com.dranebex.core.models.pubnub.KusPresenceEvent
import com.dranebex.core.providers.KusChatProvider
import com.dranebex.core.utils.log.KusLog
import com.dranebex.ui.model.KusSplitChatMessage
import com.dranebex.ui.model.asSplitMessage
import com.dranebex.ui.model.splitMessageIDtoChatMessageID

import java.util.Timer
import java.util.TimerTask

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * All mutable state comes in through the constructor with defaults. _chatMessages holds a mix of
 * KusSplitChatMessage and KusSatisfaction items. _chatMessagesList is the published snapshot of
 * that list, and _currentConversation mirrors what _currentConversationLiveData last received.
 */
internal class KusUiChatMessageRepositoryImpl(
    private val chatProvider: KusChatProvider,
    private val conversationRepository: KusUiConversationRepository,
    private val defaultDispatcher: CoroutineDispatcher = Dispatchers.Default,
    private val _chatMessages: MutableList<Any> = mutableListOf(),
    private val _chatMessagesList: MutableLiveData<KusResult<List<Any>>> = MutableLiveData(),
    private var _currentConversation: KusResult<KusConversation> = KusResult.Loading,
    private var _currentConversationLiveData: MutableLiveData<KusResult<KusConversation>> =
        MutableLiveData(KusResult.Loading),
    private val _agentTypingIndicator: MutableLiveData<KusTypingIndicator?> = MutableLiveData(),
    private var _agentTypingIndicatorTimer: Timer = Timer(),
    private var pagingStep: PagingStep = PagingStep.PUBNUB_INITIAL,
    private var containsFirstMessage: Boolean = false
) : KusUiChatMessageRepository {

    /**
     * Paging order for fetchChatMessages: the first recent page, further recent pages while they
     * come back full, then older history, then a state where calls only log.
     */
    enum class PagingStep {
        PUBNUB_INITIAL,
        PUBNUB,
        HISTORICAL,
        DONE_FETCHING
    }

    /**
     * Satisfactions always go at the end of the list, whatever their timetoken.
     */
    private fun addSatisfaction(satisfaction: KusSatisfaction) = synchronized(_chatMessages) {
        _chatMessages.add(satisfaction)
        _chatMessagesList.postValue(KusResult.Success(_chatMessages.toList()))
    }

    /**
     * Loading is posted before the list is emptied, so observers show a loading state rather than
     * an empty chat.
     */
    private fun clearChatMessages() {
        _chatMessagesList.postValue(KusResult.Loading)
        synchronized(_chatMessages) { _chatMessages.clear() }
    }

    /**
     * Strips backslashes, then returns the first urlRegex match in the remaining text, or null
     * when nothing matches.
     */
    private fun getImageSubstring(string: String): String? {
        val cleanedString = string.replace("\\", "") // Remove any backslashes

        val matchResult = urlRegex.find(cleanedString)

        return matchResult?.value
    }

    private suspend fun getSplitMessage(
        chatMessage: KusChatMessage,
        body: String?,
        bodyIndex: Int,
        imageLink: String? = null
    ): KusSplitChatMessage {
        // A piece id is the message id, an underscore and the piece index, so message "m1" yields
        // "m1_0", "m1_1" and so on. When the message has no sender, the team from chat settings
        // stands in.
        return chatMessage.asSplitMessage(
            modifiedId = "${chatMessage.id}_$bodyIndex",
            body = body,
            imageLink = imageLink,
            sentByUser = chatMessage.sentByUser ?: getOrgAsUser()
        )
    }

    private fun getSubstring(string: String, startIndex: Int, endIndex: Int): String? {
        val substring = string.substring(startIndex, endIndex).trim()
        // After trimming, a piece is dropped if it holds only whitespace or zero-width and
        // byte-order-mark characters. trim alone does not remove those characters.
        return if (substring.isBlank() || substring.matches(Regex("^[\\s\u200B\u200C\u200D\uFEFF]*$"))) {
            null
        } else {
            substring
        }
    }

    /**
     * True only once a conversation has loaded successfully. While it is Loading or Error, every
     * live event is treated as belonging to another conversation.
     */
    private fun isCurrentConversation(conversationId: String): Boolean {
        return _currentConversation.let { it is KusResult.Success && it.data.id == conversationId }
    }

    /**
     * True when the loaded conversation has been merged into the given id.
     */
    private fun isMergedWith(conversationId: String): Boolean {
        return _currentConversation.let { it is KusResult.Success && it.data.mergedTo == conversationId }
    }

    /**
     * Each chat message in the page expands into its split pieces in page order, and any other
     * item is kept unchanged. A message whose direction starts with "initial" marks the
     * conversation's start, but only when the page holds fewer than 100 items.
     */
    private suspend fun processMessages(response: KusResult.Success<List<Any>>): MutableList<Any> {
        return response.data.fold(mutableListOf()) { acc, it ->
            when (it) {
                is KusChatMessage -> {
                    // This flag later stops HISTORICAL paging even when a historical page comes
                    // back full.
                    if (it.directionType?.startsWith("initial") == true && response.data.size < 100) {
                        containsFirstMessage = true
                    }
                    acc.addAll(splitMessages(it))
                }

                else -> {
                    acc.add(it)
                }
            }
            acc
        }
    }

    /**
     * Older pages go in front of what is already loaded, so the list stays oldest first.
     */
    private fun prependChatMessages(chatMessages: List<Any>) = synchronized(_chatMessages) {
        _chatMessages.addAll(0, chatMessages)
        _chatMessagesList.postValue(KusResult.Success(_chatMessages.toList()))
    }

    /**
     * Clearing and refilling under one lock means no other writer sees the list half-built.
     */
    private fun replaceChatMessages(chatMessages: List<Any>) = synchronized(_chatMessages) {
        _chatMessages.clear()
        _chatMessages.addAll(chatMessages)
        _chatMessagesList.postValue(KusResult.Success(_chatMessages.toList()))
    }

    /**
     * A null indicator is ignored and leaves the current state and timer untouched.
     */
    private fun resetAgentTypingTimer(indicator: KusTypingIndicator?) {
        if (indicator == null) return
        try {
            // A cancelled Timer cannot schedule again, so a fresh Timer is made below whenever a
            // new countdown is needed.
            _agentTypingIndicatorTimer.cancel()
            _agentTypingIndicator.postValue(indicator)

            // Only a started indicator arms a countdown. If no new start arrives within 5000 ms, a
            // copy with the ended status is posted. Each new start cancels the old countdown and
            // begins another 5000 ms, and any other status is posted with no timer left running.
            if (indicator.status == KusTypingStatus.USER_TYPING_STARTED) {
                _agentTypingIndicatorTimer = Timer()
                _agentTypingIndicatorTimer.schedule(object : TimerTask() {
                    override fun run() {
                        val endTypingIndicator =
                            indicator.copy(status = KusTypingStatus.USER_TYPING_ENDED)
                        _agentTypingIndicator.postValue(endTypingIndicator)
                    }
                }, 5000)
            }
        } catch (e: Exception) {
            KusLog.kusLogError("Error while cancelling _agentTypingIndicatorTimer", e)
        }
    }

    /**
     * Builds a user from the team name and icon in chat settings, or returns null when the
     * settings have no data.
     */
    override suspend fun getOrgAsUser(): KusUser? {
        return chatProvider.getChatSettings()
            .dataOrNull?.let { chatSettings ->
                KusUser(
                    displayName = chatSettings.teamName,
                    avatarUrl = chatSettings.teamIconUrl
                )
            }
    }

    /**
     * A templated message becomes a single piece carrying the template body. Otherwise the trimmed
     * body is cut at each imageRegex match, and attachments follow. Everything runs on
     * defaultDispatcher.
     */
    private suspend fun splitMessages(chatMessage: KusChatMessage) = withContext(defaultDispatcher) {
        chatMessage.template?.let {
            mutableListOf(
                getSplitMessage(
                    chatMessage = chatMessage,
                    body = it.messageBody,
                    bodyIndex = 0
                )
            )
        }
            ?: run {
                // bodyIndex is shared by text, image and attachment pieces, so the ids of one
                // message never repeat.
                val splitMessages: MutableList<KusSplitChatMessage> = mutableListOf()
                val text = chatMessage.body?.trim()
                var bodyIndex = 0

                if (!text.isNullOrBlank()) {
                    var nextIndex = 0
                    val imagesFound = imageRegex.findAll(text)

                    imagesFound.forEach {
                        // Text between the previous match and this one becomes a piece only if
                        // getSubstring keeps it. For example, text, an image and then text give
                        // ids id_0 (text), id_1 (image) and id_2 (text).
                        if (it.range.first > nextIndex) {
                            getSubstring(text, nextIndex, it.range.first)?.let { substring ->
                                val message =
                                    getSplitMessage(
                                        chatMessage = chatMessage,
                                        body = substring,
                                        bodyIndex = bodyIndex++
                                    )

                                splitMessages.add(message)
                            }
                        }
                        // An image piece carries the url both as its body and as its imageLink. A
                        // match with no url in it adds no piece, but its span is still skipped.
                        getImageSubstring(it.value)?.let { url ->
                            val message =
                                getSplitMessage(
                                    chatMessage = chatMessage,
                                    body = url,
                                    bodyIndex = bodyIndex++,
                                    imageLink = url
                                )
                            splitMessages.add(message)
                        }
                        // The range is inclusive, so the next piece starts just after the match.
                        nextIndex = it.range.last + 1
                    }
                    // Text after the last match, or the whole body when nothing matched, becomes
                    // the final text piece.
                    if (nextIndex < text.length) {
                        getSubstring(text, nextIndex, text.length)?.let { substring ->
                            val message =
                                getSplitMessage(
                                    chatMessage = chatMessage,
                                    body = substring,
                                    bodyIndex = bodyIndex++
                                )
                            splitMessages.add(message)
                        }
                    }
                }

                // Attachment ids use a colon rather than an underscore, so the id after id_2 is
                // id:3. A message with no body still yields its attachments.
                chatMessage.attachments?.forEach {
                    splitMessages.add(
                        chatMessage.asSplitMessage(
                            modifiedId = "${chatMessage.id}:${bodyIndex++}",
                            body = null,
                            attachment = it
                        )
                    )
                }
                splitMessages
            }
    }

    private fun updateCurrentConversation(conversation: KusResult<KusConversation>) {
        // Stored first and synchronously, so isCurrentConversation sees the new value even before
        // the posted LiveData value arrives.
        _currentConversation = conversation
        // Set at once on the main thread, so that a chat screen starting next does not first see
        // the conversation before it.
        if (Looper.getMainLooper().isCurrentThread) _currentConversationLiveData.value = conversation
        else _currentConversationLiveData.postValue(conversation)
    }

    /**
     * Returns the time of the oldest loaded item as the paging cursor, or null when the list is
     * empty.
     */
    private fun getTimestampInMillis(): Long? = synchronized(_chatMessages) {
        if (_chatMessages.isEmpty()) {
            null
        } else {
            when (val timeReference = _chatMessages[0]) {
                is KusSatisfaction -> {
                    // A satisfaction keeps a timetoken, which is divided by 10000 to reach the
                    // millisecond scale the name promises. A split message's createdAt is used as
                    // it is.
                    timeReference.timetoken / 10000
                }

                else -> {
                    (timeReference as KusSplitChatMessage).createdAt
                }
            }
        }
    }

    /**
     * Returns true when the message is handled or deliberately skipped, and false only when the
     * conversation is not the current one.
     */
    override suspend fun addOrIgnoreChatMessage(
        conversationId: String,
        chatMessage: KusChatMessage
    ): Boolean {
        // Outgoing initial and follow-up messages are skipped but still reported as handled. So is
        // any message for a conversation the current one was merged into.
        if (
            chatMessage.directionType == "initial-out" ||
            chatMessage.directionType == "followup-out" ||
            isMergedWith(conversationId)
        ) {
            return true
        }

        // Pieces are built before the lock is taken, so the slower splitting work does not hold up
        // other writers.
        return if (isCurrentConversation(conversationId)) {
            withContext(defaultDispatcher) {
                var hasChanged = false
                val pieces = splitMessages(chatMessage)
                // Copy, merge and write back hold the list's lock, so a page prepended meanwhile
                // is not lost.
                synchronized(_chatMessages) {
                    // Pieces whose id is already in the list are skipped, so a message that
                    // arrives twice, say once from the send result and once from a live event, is
                    // added only once.
                    val resultList = pieces.fold(
                        _chatMessages.toMutableList() // Copy current list
                    ) { list, splitMessage ->
                        // Add splitMessage if id is not already present
                        if (list.none { it is KusSplitChatMessage && it.id == splitMessage.id }) {
                            hasChanged = true
                            list.add(splitMessage)
                        }
                        list
                    }

                    // Nothing is posted when every piece was a duplicate.
                    if (hasChanged) {
                        _chatMessages.clear()
                        _chatMessages.addAll(
                            resultList
                                .filterIsInstance<KusSplitChatMessage>()
                                .sortedBy { it.createdAt })
                        // The rebuilt list puts split messages in createdAt order and appends the
                        // remaining items after them. For example, [A at 10, S] plus a new B at 5
                        // becomes [B, A, S].
                        _chatMessages.addAll(resultList.filter { it !is KusSplitChatMessage })
                        _chatMessagesList.postValue(KusResult.Success(_chatMessages.toList()))
                    }
                }
            }
            true
        } else {
            false
        }
    }

    /**
     * Paging starts again from the first recent page, and the current conversation returns to
     * Loading, so live events are ignored until a new one loads.
     */
    override fun clear() {
        pagingStep = PagingStep.PUBNUB_INITIAL
        updateCurrentConversation(KusResult.Loading)
        clearChatMessages()
        _agentTypingIndicator.postValue(null)
    }

    /**
     * The list is emptied before the create call. The provider's result is returned in every
     * branch, and only a success fills the list.
     */
    override suspend fun createConversation(
        title: String,
        messages: List<String>,
        attachments: List<KusUploadAttachment>,
        messageAction: KusMessageAction?,
        lastDeflectionData: KusKbLastDeflectionData?,
        attributes: Map<String, Any>?
    ) = withContext(defaultDispatcher) {
        clearChatMessages()
        val res = conversationRepository.createConversation(
            title,
            messages,
            attachments,
            messageAction,
            lastDeflectionData,
            attributes
        )

        // An error also reaches the message observers, so the screen leaves its loading state.
        when (res) {
            is KusResult.Error -> {
                _chatMessagesList.postValue(KusResult.Error(res.exception))
                res
            }

            is KusResult.Success -> {
                val conversation = res.data.first
                updateCurrentConversation(KusResult.Success(conversation))
                chatProvider.sendPresenceActivity(KusPresenceEvent.ONLINE)

                val initialMessages: MutableList<Any> = mutableListOf()

                // Greeting messages are put first only when chat settings carry an assistant id.
                chatProvider.getChatSettings().dataOrNull?.assistantId()?.let {
                    initialMessages.addAll(getInitialMessages())
                }

                res.data.second.flatMap {
                    splitMessages(it)
                }.let {
                    initialMessages.addAll(it)
                }
                // The greetings and the split messages returned by the create call replace the
                // list in one step.
                replaceChatMessages(initialMessages)
                res
            }

            else -> res
        }
    }

    /**
     * Each call does the work for the current pagingStep. The two recent-page steps call again by
     * themselves until a historical page has been fetched, so a later call is needed for each
     * further historical page. An Error result keeps the current step, so calling again retries
     * that step.
     */
    override suspend fun fetchChatMessages(conversationId: String) {
        withContext(defaultDispatcher) {
            when (pagingStep) {
                PagingStep.PUBNUB_INITIAL -> {
                    // The flag starts over here because this step reloads the conversation from
                    // empty.
                    containsFirstMessage = false
                    clearChatMessages()
                    KusLog.kusLogDebug("KusUiChatMessageRepository Fetching recent messages")
                    val res =
                        chatProvider.fetchChatMessages(
                            conversationId = conversationId,
                            direction = 1,
                            limit = 100
                        )

                    when (res) {
                        is KusResult.Error -> {
                            _chatMessagesList.postValue(res)
                        }

                        is KusResult.Success -> {
                            replaceChatMessages(processMessages(res))
                            // A page shorter than 100 means the recent source has no more, so
                            // history is next. For example, 40 messages go to HISTORICAL, and
                            // exactly 100 stay in PUBNUB.
                            pagingStep =
                                if (res.data.size != 100) PagingStep.HISTORICAL else PagingStep.PUBNUB
                            // Recursing here fetches the next page, either recent or historical,
                            // within the same call.
                            fetchChatMessages(conversationId)
                        }

                        else -> {}
                    }
                }

                // Fetches up to 100 more recent messages starting from the oldest loaded item's
                // time, and puts them in front.
                PagingStep.PUBNUB -> {
                    KusLog.kusLogDebug("KusUiChatMessageRepository Fetching recent messages")
                    val res = chatProvider.fetchChatMessages(
                        conversationId = conversationId,
                        direction = 1,
                        limit = 100,
                        timetoken = getTimestampInMillis()
                    )

                    when (res) {
                        is KusResult.Error -> {
                            _chatMessagesList.postValue(res)
                        }

                        is KusResult.Success -> {
                            prependChatMessages(processMessages(res))
                            pagingStep =
                                if (res.data.size != 100) PagingStep.HISTORICAL else PagingStep.PUBNUB
                            fetchChatMessages(conversationId)
                        }

                        else -> {}
                    }
                }

                // Fetches up to 100 messages older than the oldest loaded item.
                PagingStep.HISTORICAL -> {
                    KusLog.kusLogDebug("KusUiChatMessageRepository Fetching historical messages")
                    val res = chatProvider.getChatMessagesBeforeTimestamp(
                        conversationId = conversationId,
                        beforeTimestamp = getTimestampInMillis(),
                        size = 100
                    )

                    when (res) {
                        is KusResult.Error -> {
                            _chatMessagesList.postValue(res)
                        }

                        is KusResult.Success -> {
                            // Paging goes on only while pages come back full and the
                            // conversation's start has not been seen. A short page, or one that
                            // held the first message, ends it.
                            pagingStep =
                                if (!containsFirstMessage && res.data.size >= 100) PagingStep.HISTORICAL else PagingStep.DONE_FETCHING
                            prependChatMessages(processMessages(res))
                        }

                        else -> {}
                    }
                }

                // Nothing more is fetched until clear or onCustomerDeleted resets the step.
                PagingStep.DONE_FETCHING -> KusLog.kusLogDebug("Done fetching messages for conversation")
            }
        }
    }

    /**
     * The fetched result, including an Error, becomes the current conversation and is returned to
     * the caller.
     */
    override suspend fun fetchCurrentConversation(conversationId: String): KusResult<KusConversation> =
        withContext(defaultDispatcher) {
            chatProvider.fetchConversation(conversationId).also {
                updateCurrentConversation(it)
            }
        }

    override fun getCurrentConversationLiveData(): LiveData<KusResult<KusConversation>> =
        _currentConversationLiveData

    /**
     * Returns the provider's greeting messages as split pieces, or an empty list on any
     * non-success result.
     */
    override suspend fun getInitialMessages(): List<KusSplitChatMessage> =
        withContext(defaultDispatcher) {
            when (val result = chatProvider.getInitialMessages()) {
                is KusResult.Success -> {
                    val ret = mutableListOf<KusSplitChatMessage>()
                    result.data.forEach { msg ->
                        ret.addAll(splitMessages(msg))
                    }
                    ret
                }

                else -> mutableListOf()
            }
        }

    /**
     * Rejects blank ids, ids starting with "new", and the literal "-1".
     */
    override fun isValidConversationId(id: String) = id.isNotBlank() &&
            !id.startsWith("new") &&
            id != "-1"

    /**
     * Does nothing unless both the channel name and the conversation id are given.
     */
    override suspend fun markNewMessagesRead(
        conversationId: String?,
        conversationChannelName: String?,
        viewWasHidden: Boolean
    ) {
        conversationChannelName?.let { channel ->
            conversationId?.let {
                val messageIdsToMarkRead: MutableList<String> = mutableListOf()
                var hasNewSatisfaction = false

                // The first stored read timetoken for the channel is used, and 0 when there is
                // none, so every agent message counts as new.
                val lastReadTimeToken = chatProvider.getTimeTokenMap(listOf(channel))
                    ?.values?.firstOrNull() ?: 0L

                // Iterating a snapshot taken under the lock lets other writers change the list
                // meanwhile.
                synchronized(_chatMessages) { _chatMessages.toMutableList() }
                    .forEach { item ->
                        when (item) {
                            is KusSplitChatMessage -> {
                                if (item.direction == KusChatMessageDirection.AGENT) {
                                    item.timetoken?.let {
                                        // Agent pieces at or after the last read timetoken count
                                        // as unread. Pieces with no timetoken are skipped.
                                        if (it >= lastReadTimeToken) {
                                            val messageId = item.splitMessageIDtoChatMessageID()
                                            if (messageId.isNotBlank()) {
                                                messageIdsToMarkRead.add(messageId)
                                            }
                                        }
                                    }
                                }
                            }

                            is KusSatisfaction -> {
                                if (item.timetoken >= lastReadTimeToken) {
                                    hasNewSatisfaction = true
                                }
                            }
                        }
                    }

                // markRead is called with a possibly empty id list when only a new satisfaction or
                // a hidden view prompted it.
                if (messageIdsToMarkRead.isNotEmpty() || hasNewSatisfaction || viewWasHidden) {
                    chatProvider.markRead(
                        conversationId = it,
                        messageIds = messageIdsToMarkRead
                    )
                }
            }
        }
    }

    /**
     * The same LiveData is returned for every conversation id. Only updateAgentTyping filters by
     * conversation.
     */
    override fun observeAgentTypingIndicator(conversationId: String): LiveData<KusTypingIndicator?> =
        _agentTypingIndicator

    /**
     * The same LiveData is returned for every conversation id.
     */
    override suspend fun observeChatMessages(conversationId: String): LiveData<KusResult<List<Any>>> =
        _chatMessagesList

    /**
     * Only the source side is handled, and only when the source is the loaded conversation. It is
     * republished with the merged state passed in.
     */
    override fun onConversationMerged(
        source: KusConversation,
        target: KusConversation
    ) {
        if (isCurrentConversation(source.id)) {
            updateCurrentConversation(KusResult.Success(source))
        }
    }

    /**
     * Marks the loaded conversation deleted in place and republishes that same object, then
     * empties the list and typing state. Paging starts over from the first recent page.
     */
    override fun onCustomerDeleted() {
        pagingStep = PagingStep.PUBNUB_INITIAL
        _currentConversation.let {
            if (it is KusResult.Success) {
                it.dataOrNull?.deleted = true
            }
        }
        updateCurrentConversation(_currentConversation)

        clearChatMessages()
        _agentTypingIndicator.postValue(null)
    }

    /**
     * Adds the satisfaction only for the loaded conversation, and tells the caller whether it was
     * added.
     */
    override suspend fun onSatisfactionReceived(
        conversationId: String,
        satisfaction: KusSatisfaction
    ): Boolean {
        return withContext(defaultDispatcher) {
            if (isCurrentConversation(conversationId)) {
                addSatisfaction(satisfaction)
                true
            } else {
                false
            }
        }
    }

    /**
     * Returns the provider's result as it is. On success, the message the server returned is
     * merged into the list at once, through the same duplicate check as live messages.
     */
    override suspend fun sendMessageWithAttachment(
        message: String?,
        messageAction: KusMessageAction?,
        attachments: List<KusUploadAttachment>,
        conversationId: String,
        lastDeflectionData: KusKbLastDeflectionData?
    ) = withContext(defaultDispatcher) {
        // A null message is sent as an empty string.
        chatProvider.sendMessageWithAttachments(
            message.orEmpty(),
            messageAction,
            attachments,
            conversationId,
            lastDeflectionData = lastDeflectionData
        ).also {
            if (it is KusResult.Success) {
                addOrIgnoreChatMessage(conversationId, it.data)
            }
        }
    }

    /**
     * The list and conversation are cleared before the lookup, so events for the previous
     * conversation stop matching straight away.
     */
    override suspend fun setCurrentConversationFromId(conversationId: String) {
        clearChatMessages()
        updateCurrentConversation(KusResult.Loading)
        withContext(defaultDispatcher) {
            // For an invalid id, no lookup is made and the conversation stays Loading.
            if (isValidConversationId(conversationId)) {
                chatProvider.getConversation(conversationId)
                    .also { res ->
                        updateCurrentConversation(res)
                    }
            }
        }
    }

    /**
     * The rating is only posted, and the returned satisfaction is not added to the list here.
     */
    override suspend fun submitSatisfactionRating(
        conversationSatisfactionId: String,
        rating: Int,
        conversationId: String
    ): KusResult<KusSatisfaction> {
        val postBody = KusSatisfactionNetworkPostBody(
            rating = rating,
        )

        return chatProvider.submitSatisfactionForm(
            conversationSatisfactionId = conversationSatisfactionId,
            networkSatisfactionPostBody = postBody,
            conversationId = conversationId
        )
    }

    /**
     * Indicators for other conversations are dropped.
     */
    override fun updateAgentTyping(conversationId: String, typingIndicator: KusTypingIndicator) {
        if (isCurrentConversation(conversationId)) {
            resetAgentTypingTimer(typingIndicator)
        }
    }

    /**
     * Replaces the stored conversation only when its id matches the one already loaded.
     */
    override suspend fun updateIfCurrentConversation(conversation: KusConversation) {
        withContext(defaultDispatcher) {
            if (isCurrentConversation(conversation.id)) {
                updateCurrentConversation(KusResult.Success(conversation))
            }
        }
    }

}
