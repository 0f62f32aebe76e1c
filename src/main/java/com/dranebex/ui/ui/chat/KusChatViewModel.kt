/*
 * Drives a chat screen for one conversation. It loads chat settings and availability, resolves the
 * conversation from an id held in a LiveData, and merges the conversation, its message list,
 * typing indicator, satisfaction form and deletion flag into one ChatUiData stream through a
 * MediatorLiveData. Derived LiveData fields turn the conversation, the settings and the network
 * state into button and label flags for the UI. Every send action (typed text, quick replies,
 * knowledge-base follow-ups, list and tree selections, retries) goes through
 * postMessageWithAttachments. That method posts to the loaded conversation, or creates a new one
 * and pushes its id into _conversationId, which restarts the conversation and message pipelines
 * through switchMap. Failed sends are kept as local messages for retry, and typing status is
 * throttled and ended automatically with a Timer.
 */
package com.dranebex.ui.ui.chat

import androidx.lifecycle.LiveData
import androidx.lifecycle.LiveDataScope
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Transformations
import androidx.lifecycle.ViewModel
import androidx.lifecycle.liveData
import androidx.lifecycle.map
import androidx.lifecycle.switchMap
import androidx.lifecycle.viewModelScope
import com.dranebex.core.exception.KusConversationClosedException
import com.dranebex.core.models.KusChatAvailability
import com.dranebex.core.models.KusChatSetting
import com.dranebex.core.models.KusInitialMessage
import com.dranebex.core.models.KusResult
import com.dranebex.core.models.chat.KusChannelType
import com.dranebex.core.models.chat.KusChatAttachment
import com.dranebex.core.models.chat.KusChatMessageDirection
import com.dranebex.core.models.chat.KusConversation
import com.dranebex.core.models.chat.KusConversationStatus
import com.dranebex.core.models.chat.KusKObjectAction
import com.dranebex.core.models.chat.KusKbDeflectMessageTemplate
import com.dranebex.core.models.chat.KusKbLastDeflectionData
import com.dranebex.core.models.chat.KusListMessageTemplate
import com.dranebex.core.models.chat.KusMLLMessageTemplate
import com.dranebex.core.models.chat.KusMessageAction
import com.dranebex.core.models.chat.KusMessageTemplateType
import com.dranebex.core.models.chat.KusMllSelection
import com.dranebex.core.models.chat.KusQuickReplyMessageTemplate
import com.dranebex.core.models.chat.KusSatisfaction
import com.dranebex.core.models.chat.KusTypingIndicator
import com.dranebex.core.models.chat.KusTypingStatus
import com.dranebex.core.models.chat.KusUser
import com.dranebex.core.models.kb.KusKbArticle
import com.dranebex.core.providers.KusChatProvider
import com.dranebex.core.utils.log.KusLog
import com.dranebex.ui.R
import com.dranebex.ui.Dranebex
import com.dranebex.ui.model.KusDescribeAttributes
import com.dranebex.ui.model.KusEvent
import com.dranebex.ui.model.KusQuickReply
import com.dranebex.ui.model.KusSplitChatMessage
import com.dranebex.ui.model.KusThumbnailFile
import com.dranebex.ui.model.KusUIChatMessage
import com.dranebex.ui.model.KusUIChatMessageError
import com.dranebex.ui.model.KusUIChatMessageState
import com.dranebex.ui.model.KusUIChatSatisfaction
import com.dranebex.ui.model.KusUiChatMessageType
import com.dranebex.ui.model.asChatAttachment
import com.dranebex.ui.model.asNetworkModel
import com.dranebex.ui.model.asUIModel
import com.dranebex.ui.model.toUIChatMessage
import com.dranebex.ui.repository.KusUiChatMessageRepository
import com.dranebex.ui.repository.KusUiKbRepository
import com.dranebex.ui.ui.chat.input.KusRequestPermission
import com.dranebex.ui.ui.chat.input.KusStartIntent
import com.dranebex.ui.utils.KusNetworkMonitor
import com.dranebex.ui.utils.extensions.combine
import java.util.ArrayList
import java.util.Calendar
import java.util.Timer
import java.util.TimerTask
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * safeArgsConversationId is the id the screen opened with. It seeds _conversationId, and it still
 * keys the Dranebex.openNewConversationMap callbacks after a new conversation replaces it.
 * defaultDispatcher runs the list conversions. networkMonitor is only used during construction, to
 * build networkConnected and tryReconnect.
 */
class KusChatViewModel(
    private val safeArgsConversationId: String,
    private val title: String?,
    private val defaultMessage: KusInitialMessage?,
    private val describeAttributes: KusDescribeAttributes?,
    internal val chatProvider: KusChatProvider,
    internal val chatMessageRepository: KusUiChatMessageRepository,
    private val kbRepository: KusUiKbRepository,
    private val defaultDispatcher: CoroutineDispatcher = Dispatchers.Default,
    networkMonitor: KusNetworkMonitor,
) : ViewModel() {

    /**
     * Not read in this class; sendClicked clears it to null on every send.
     */
    var lastSeenIndex: Int? = null

    /**
     * Time of the last CUST_TYPING_STARTED send. startTyping sends again only once more than 3000
     * ms have passed, and stopTyping resets it to 0 so the next keystroke sends at once.
     */
    private var lastTypingStatusSentAt = 0L // millis
    /**
     * Read once when the view model is built, so later changes to the options do not affect this
     * screen.
     */
    val hideHistoryNavigation: Boolean =
        Dranebex.getDranebexOptions()?.shouldHideHistoryNavigation ?: false

    /**
     * Posted once in init. Several derived values below read its current value instead of
     * observing it, so they only pick up settings when their own source emits.
     */
    private val _chatSettings = MutableLiveData<KusResult<KusChatSetting>>()
    val chatSettings: LiveData<KusResult<KusChatSetting>> = _chatSettings

    /**
     * Both flags start false. toggleScrollButton copies the current value, which relies on this
     * non-null initial state.
     */
    internal val _showScrollButton = MutableLiveData<ScrollButtonState>(ScrollButtonState(false, false))
    val showScrollButton: LiveData<ScrollButtonState> = _showScrollButton
    private val _scrollToBottomEvent = MutableLiveData<KusEvent<Boolean>>()

    val scrollToBottomEvent: LiveData<KusEvent<Boolean>> = _scrollToBottomEvent
    /**
     * Source of the whole conversation pipeline. Posting a new id here, as happens after a
     * conversation is created, re-runs conversation and, through it, the message and
     * typing-indicator LiveData.
     */
    internal val _conversationId = MutableLiveData<String>(safeArgsConversationId)

    /**
     * When the id changes, switchMap stops observing the previous liveData, so only results for
     * the current id reach observers. The block itself is delegated to
     * KusChatViewModelConversationCollector.
     */
    val conversation: LiveData<KusResult<KusConversation>> = _conversationId.switchMap {
        liveData {
            conversationBlock()
        }
    }

    /**
     * Rebuilt for every conversation result, and the collector is given that result as it is,
     * errors included.
     */
    private val chatMessagesResult: LiveData<KusResult<List<Any>>> =
        conversation.switchMap { conversationResult ->
            liveData {
                chatMessagesBlock(conversationResult)
            }
        }

    /**
     * Also keyed on each conversation result; the collector receives both the result and this view
     * model.
     */
    private val typingIndicator: LiveData<KusTypingIndicator?> =
        conversation.switchMap { conversationResult ->
            liveData {
                typingIndicatorBlock(conversationResult, this@KusChatViewModel)
            }
        }

    /**
     * Single state object for the chat list. Every source added in init and every helper that
     * posts here copies the current value and changes only its own fields, or creates a fresh
     * ChatUiData when none exists yet.
     */
    internal val _chatUiData = MediatorLiveData<ChatUiData>()
    val chatUiData: LiveData<ChatUiData> = _chatUiData

    private val _chatAvailability = MutableLiveData<KusChatAvailability>()
    val chatAvailability: LiveData<KusChatAvailability> = _chatAvailability

    /**
     * Recomputed only when availability changes. Init posts the settings before it posts
     * availability, so they are normally already set here.
     */
    val offHoursImageUrl: LiveData<String?> = chatAvailability.map {
        _chatSettings.value?.dataOrNull?.offHoursImageUrl
    }

    /**
     * Example: any availability other than KUS_ONLINE, including the KUS_DISABLED set when the
     * availability call fails, shows offHoursMessage; KUS_ONLINE shows waitMessage.
     */
    val waitingText: LiveData<String?> = chatAvailability.map {
        val chatSetting = _chatSettings.value?.dataOrNull
        if (it != KusChatAvailability.KUS_ONLINE) {
            chatSetting?.offHoursMessage
        } else {
            chatSetting?.waitMessage
        }
    }

    /**
     * Each conversation emission produces a new event, and any non-Success result maps to false.
     */
    val chatEndedEvent: LiveData<KusEvent<Boolean>> = Transformations.map(conversation) { result ->
        KusEvent(result is KusResult.Success && result.data.isConversationClosed)
    }

    val conversationDeletedEvent: LiveData<KusEvent<Boolean>> = Transformations.map(conversation) { result ->
        KusEvent(result is KusResult.Success && result.data.isConversationDeleted)
    }

    private val _showSatisfactionFeedback = MutableLiveData<KusEvent<KusUIChatSatisfaction>>()
    val showSatisfactionFeedback: LiveData<KusEvent<KusUIChatSatisfaction>> =
        _showSatisfactionFeedback

    private val _showSatisfactionConfirmation = MutableLiveData<KusEvent<KusUIChatSatisfaction>>()
    val showSatisfactionConfirmation: LiveData<KusEvent<KusUIChatSatisfaction>> =
        _showSatisfactionConfirmation

    private val _showOfflineErrorToast = MutableLiveData<KusEvent<Int>>()

    /** Message lists are converted one at a time, in the order they come, so an older one can't be shown last. */
    private val convertingMessages = Mutex()
    val showOfflineErrorToast: LiveData<KusEvent<Int>> = _showOfflineErrorToast

    private val _requestPermissionEvent = MutableLiveData<KusEvent<KusRequestPermission>>()
    val requestPermissionEvent: LiveData<KusEvent<KusRequestPermission>> =
        _requestPermissionEvent

    private val _startIntentEvent = MutableLiveData<KusEvent<KusStartIntent>>()
    val startIntentEvent: LiveData<KusEvent<KusStartIntent>> = _startIntentEvent

    private val creatingConversation = MutableLiveData<Boolean>()
    private val inputText = MutableLiveData<String?>()

    private val _inputAttachments = MutableLiveData<MutableList<KusThumbnailFile>>()
    val inputAttachments: LiveData<MutableList<KusThumbnailFile>> = _inputAttachments
    val sendButtonDisabled = MediatorLiveData<Boolean>()

    /**
     * False for any non-Success result or a closed conversation. Otherwise it follows closableChat
     * from the current settings, and it is only re-evaluated when the conversation emits.
     */
    val endChatButtonEnabled: LiveData<Boolean> = conversation.map {
        var endChatButtonEnabled = false
        if (it is KusResult.Success && !it.data.isConversationClosed) {
            endChatButtonEnabled = _chatSettings.value?.dataOrNull?.closableChat == true
        }
        endChatButtonEnabled
    }

    /**
     * Null until the settings load successfully. After that it is the conversation's first user,
     * or a team user built from the settings when there is no conversation or it has no users.
     * Example: a failed conversation with loaded settings gives the team name and icon.
     */
    val avatarView: LiveData<KusUser?> = combine(conversation, _chatSettings) { cResult, sResult ->
        if (sResult is KusResult.Success) {
            if (cResult is KusResult.Success) {
                getUser(cResult.data)
            } else {
                getUser(null)
            }
        } else {
            null
        }
    }

    /**
     * True when any one of three signals is present. With no conversation data all three are
     * absent, so the waiting label stays visible.
     */
    val shouldHideWaitingLabel: LiveData<Boolean> = conversation.map {
        val conversationStatus = it.dataOrNull?.status
        val lastReplyFrom = it.dataOrNull?.lastMessage?.historyItem?.body?.lastReplyFrom
        (it.dataOrNull?.lastOutboundAt != null
            || conversationStatus == KusConversationStatus.IN_PROGRESS
            || lastReplyFrom != null)
    }

    /**
     * Passes the monitor's state through unchanged as a Boolean LiveData.
     */
    val networkConnected: LiveData<Boolean> = networkMonitor.observeNetworkState().map {
        it
    }

    /** True only when the network comes back, not while it simply stays connected. */
    val tryReconnect: LiveData<KusEvent<Boolean>> = Transformations.map(networkConnected, ReconnectEventMapper(networkMonitor))

    /**
     * Being offline wins over a failed fetch: with no network the event is OFFLINE even if
     * messages loaded. Otherwise an error result gives RETRY, and anything else gives an event
     * holding null.
     */
    val errorFetchingMessagesEvent =
        combine(chatMessagesResult, networkConnected) { messagesResult, networkState ->
            when {
                !networkState -> KusEvent(KusUIChatMessageError.OFFLINE)
                messagesResult is KusResult.Error -> KusEvent(KusUIChatMessageError.RETRY)
                else -> KusEvent(null)
            }
        }

    /**
     * Ids of the active conversations from the provider, used only for the single-session rule in
     * shouldHideNewConversationButton.
     */
    private val activeConversationsIds = chatProvider.observeActiveConversationIds()

    /**
     * Re-evaluated whenever any of the four sources emits. The two events are read with
     * peekContent inside the helper.
     */
    val hideNewConversationButton: LiveData<Boolean> = combine(
        chatEndedEvent,
        activeConversationsIds,
        networkConnected,
        conversationDeletedEvent,
    ) { chatEnded, conversationIds, networkConnected, conversationDeleted ->
        shouldHideNewConversationButton(chatEnded, conversationIds, networkConnected, conversationDeleted)
    }

    /**
     * stopTypingAfterDelay replaces this Timer with a new one, because a cancelled java.util.Timer
     * cannot schedule again.
     */
    private var customerTypingIndicatorTimer: Timer = Timer()

    private val _satisfaction = MutableLiveData<KusUIChatSatisfaction>()
    /**
     * Branding shows only when the settings loaded successfully with showBrandingIdentifier set,
     * the scroll-down button is hidden, and the host options do not hide branding. The options are
     * read again on every evaluation.
     */
    val dranebexBranding = combine(_chatSettings, showScrollButton) { sResult, scrollState ->
        val shouldNotShowDranebexBranding = Dranebex.getDranebexOptions()
            ?.shouldHideDranebexBranding
            ?: false
        return@combine (sResult as? KusResult.Success)?.data?.showBrandingIdentifier == true && scrollState.shouldShowScrollDown == false && !shouldNotShowDranebexBranding
    }

    init {
        // The settings are posted before availability is requested, so observers of availability,
        // such as offHoursImageUrl and waitingText, find the settings already set.
        viewModelScope.launch {
            _chatSettings.postValue(chatProvider.getChatSettings())

            val isChatAvailable = chatProvider.isChatAvailable()

            _chatAvailability.postValue(
                when (isChatAvailable) {
                    is KusResult.Success -> {
                        isChatAvailable.data
                    }

                    else -> {
                        // Any non-Success availability result is treated as disabled, which
                        // waitingText then shows as off hours.
                        KusChatAvailability.KUS_DISABLED
                    }
                }
            )
        }

        // Runs in its own coroutine; nothing below waits for it.
        viewModelScope.launch {
            chatMessageRepository.setCurrentConversationFromId(safeArgsConversationId)
        }
        when {
            // Validate conversationID
            !chatMessageRepository.isValidConversationId(safeArgsConversationId) -> {
                viewModelScope.launch {
                    // Without an assistant, add the default message to view (if any)
                    val chatSettings = chatProvider.getChatSettings().dataOrNull
                    // The settings are fetched directly because _chatSettings is filled by a
                    // separate coroutine and may still be empty at this point.
                    if (chatSettings?.assistantId() == null) {
                        if (defaultMessage != null) {
                            val list = ArrayList<KusUIChatMessage>()
                            when {
                                // An agent-direction message is shown as coming from the team
                                // user, with id "0" and the current time.
                                defaultMessage.direction == KusChatMessageDirection.AGENT -> {
                                    list.add(
                                        KusUIChatMessage.OtherChatMessage(
                                            "0",
                                            defaultMessage.body,
                                            Calendar.getInstance().timeInMillis,
                                            user = getUser(null),
                                            type = KusUiChatMessageType.TEXT
                                        )
                                    )
                                }
                                // A customer-direction message is shown locally and also sent. If
                                // no successful conversation result is loaded, that send goes
                                // through the create-conversation branch of
                                // postMessageWithAttachments.
                                defaultMessage.direction == KusChatMessageDirection.CUSTOMER -> {
                                    list.add(
                                        KusUIChatMessage.SelfChatMessage(
                                            "0",
                                            defaultMessage.body,
                                            Calendar.getInstance().timeInMillis,
                                            type = KusUiChatMessageType.TEXT
                                        )
                                    )
                                    // postMessageWithAttachments only launches a coroutine, so
                                    // this catch sees errors from that call itself, not from the
                                    // sending done inside the coroutine.
                                    try {
                                        postMessageWithAttachments(defaultMessage.body)
                                    } catch (e: Exception) {
                                        KusLog.kusLogDebug(
                                            "Error creating new conversation with customer default message " +
                                                    e.localizedMessage
                                        )
                                    }
                                }
                            }
                            // Only messages is replaced, and other fields already in ChatUiData
                            // are kept. If the direction is neither AGENT nor CUSTOMER, an empty
                            // message list is posted.
                            _chatUiData.postValue(
                                _chatUiData.value?.copy(messages = list)
                                    ?: ChatUiData(messages = list)
                            )
                        }
                    } else {
                        // With an assistant configured, the repository's initial messages go
                        // through the same conversion as fetched ones.
                        convertToModel(chatMessageRepository.getInitialMessages())
                    }
                }
            }
            // Determine where to fetch messages
            else -> {
                fetchChatMessages(safeArgsConversationId)
            }
        }

        // Only successful results update the closed and merged flags; errors leave the previous
        // flags in place.
        _chatUiData.addSource(conversation) { result ->
            if (result is KusResult.Success) {
                _chatUiData.value = _chatUiData.value?.copy(
                    conversationClosed = result.data.isConversationClosed,
                    mergedTo = result.data.mergedTo
                ) ?: ChatUiData(
                    conversationClosed = result.data.isConversationClosed,
                    mergedTo = result.data.mergedTo
                )
            }
        }
        // Conversion suspends, so it is launched instead of run inside the observer, and each
        // launch waits on convertingMessages.
        _chatUiData.addSource(chatMessagesResult) { result ->
            if (result is KusResult.Success) {
                viewModelScope.launch { convertingMessages.withLock { chatMessagesSuccess(result) } }
            }
        }
        // convertToModel also writes satisfaction from the message list, so whichever posts last
        // wins.
        _chatUiData.addSource(_satisfaction) { satisfaction ->
            _chatUiData.value = _chatUiData.value?.copy(satisfaction = satisfaction)
                ?: ChatUiData(satisfaction = satisfaction)
        }
        _chatUiData.addSource(typingIndicator) { typingIndicator ->
            _chatUiData.value = _chatUiData.value?.copy(typingIndicator = typingIndicator)
                ?: ChatUiData(typingIndicator = typingIndicator)
        }
        // Copies the event's content into ChatUiData as a plain Boolean.
        _chatUiData.addSource(conversationDeletedEvent) { deleted ->
            _chatUiData.value = _chatUiData.value?.copy(conversationDeleted = deleted.peekContent())
                ?: ChatUiData(conversationDeleted = deleted.peekContent())
        }

        // Sending is only enabled with text or attachments while no conversation is being created
        sendButtonDisabled.value = true
        creatingConversation.value = false
        // Example: text "hi" with no attachments and no creation in progress enables sending. Text
        // "  " with no attachments disables it, whatever the creation state.
        sendButtonDisabled.addSource(inputText) {
            if (it.isNullOrBlank() && inputAttachments.value.isNullOrEmpty()) {
                sendButtonDisabled.value = true
            } else {
                sendButtonDisabled.value = creatingConversation.value ?: false
            }
        }
        sendButtonDisabled.addSource(inputAttachments) {
            if (it.isNullOrEmpty() && inputText.value.isNullOrBlank()) {
                sendButtonDisabled.value = true
            } else {
                sendButtonDisabled.value = creatingConversation.value ?: false
            }
        }
        // While a conversation is being created the button stays disabled even with input. When
        // creation ends, it is enabled again only if there is text or an attachment.
        sendButtonDisabled.addSource(creatingConversation) {
            if (it == true || (inputAttachments.value.isNullOrEmpty() && inputText.value.isNullOrBlank())) {
                sendButtonDisabled.value = true
            } else {
                sendButtonDisabled.value = it
            }
        }
    }

    /**
     * Extension on the liveData scope so the collector can emit into conversation directly. The
     * collector object is invoked as a function with this scope.
     */
    private suspend fun LiveDataScope<KusResult<KusConversation>>.conversationBlock() =
        KusChatViewModelConversationCollector(this@KusChatViewModel)(this)

    private suspend fun LiveDataScope<KusResult<List<Any>>>.chatMessagesBlock(result: KusResult<KusConversation>) =
        KusChatViewModelChatMessagesCollector(result, this@KusChatViewModel)(this)

    /**
     * Called only under convertingMessages, from the chatMessagesResult source added in init.
     */
    private suspend fun chatMessagesSuccess(result: KusResult<List<Any>>) = KusChatViewModelConvertMessages(this, result)()

    /**
     * The UI message is built on defaultDispatcher from the current split message and the item
     * that follows it, which is null for the last item.
     */
    internal suspend fun convertToChatMessage(
        index: Int,
        currentMessage: KusSplitChatMessage,
        nextMessage: Any?,
        size: Int,
    ): KusUIChatMessage = withContext(defaultDispatcher) {
        currentMessage.toUIChatMessage(nextMessage)
    }

    /**
     * Builds one message for non-blank text plus one for each attachment, each with a fresh random
     * id and the given state. Example: "hi" with two attachments gives three messages, the text
     * first. Blank text with no attachments gives an empty list.
     */
    private suspend fun convertToLocalMessages(
        message: String?,
        attachments: List<KusChatAttachment>?,
        state: KusUIChatMessageState,
    ): List<KusUIChatMessage.SelfChatMessage> = withContext(defaultDispatcher) {
        val messageList = mutableListOf<KusUIChatMessage.SelfChatMessage>()
        if (!message.isNullOrBlank()) {
            messageList.add(createSelfChatMessage(state, message, null))
        }
        if (!attachments.isNullOrEmpty()) {
            attachments.forEach {
                messageList.add(createSelfChatMessage(state, null, it))
            }
        }

        messageList
    }

    /**
     * Only KusSplitChatMessage items become chat messages, but the lookahead uses the raw list, so
     * the next item may be another kind. Example: for [A, S, B], where S is a satisfaction, the
     * result has two messages and A is converted against S.
     */
    internal suspend fun convertToModel(chatResponse: List<Any>) = withContext(defaultDispatcher) {
        val messageList = ArrayList<KusUIChatMessage>()
        chatResponse.forEachIndexed { index, messageItem ->
            if (messageItem is KusSplitChatMessage) {
                messageList.add(
                    convertToChatMessage(
                        index,
                        messageItem,
                        chatResponse.getOrNull(index + 1),
                        chatResponse.size
                    )
                )
            }
        }
        // Uses the same unfiltered list, so a trailing item that is not a split message gives no
        // quick reply.
        val quickReply = extractQuickReply(chatResponse)
        // The latest satisfaction form of the conversation is shown with its messages.
        val satisfaction = chatResponse.filterIsInstance<KusSatisfaction>().lastOrNull()?.asUIModel(getUser(null))
        // messages, quickReply and satisfaction are posted in one update, and localMessages and
        // the flags are carried over.
        _chatUiData.postValue(
            _chatUiData.value?.copy(messages = messageList, quickReply = quickReply, satisfaction = satisfaction)
                ?: ChatUiData(messages = messageList, quickReply = quickReply, satisfaction = satisfaction)
        )
    }

    /**
     * The type follows the text: text present gives TEXT, otherwise ATTACHMENT. Every call gets a
     * new UUID, so a resent message never reuses the old id.
     */
    internal fun createSelfChatMessage(
        state: KusUIChatMessageState,
        message: String?,
        attachment: KusChatAttachment?,
    ): KusUIChatMessage.SelfChatMessage {
        return (KusUIChatMessage.SelfChatMessage(
            id = UUID.randomUUID().toString(),
            message = message,
            type = if (message != null) KusUiChatMessageType.TEXT else KusUiChatMessageType.ATTACHMENT,
            attachment = attachment,
            state = state
        ))
    }

    /**
     * Removes the given messages from ChatUiData.localMessages by id; ids that are not there are
     * ignored.
     */
    internal suspend fun deleteLocalMessages(messages: List<KusUIChatMessage.SelfChatMessage>) =
        withContext(defaultDispatcher) {
            val list = filterLocalMessages(tempMessages = messages)
            _chatUiData.postValue(
                _chatUiData.value?.copy(localMessages = list) ?: ChatUiData(
                    localMessages = list
                )
            )
        }

    // Quick replies are only offered on an open, unmerged conversation
    internal suspend fun extractQuickReply(chatResponse: List<Any>): KusQuickReply? =
        withContext(defaultDispatcher) {
            // Reads the current value of the conversation LiveData. A conversation that has not
            // loaded counts as open and unmerged, so it does not block the quick reply.
            val conversation = conversation.value?.dataOrNull
            if (chatResponse.isEmpty() ||
                conversation?.isConversationClosed == true ||
                conversation?.mergedTo != null
            ) {
                return@withContext null
            }
            // Only the latest item's template is read (the list runs oldest first). A latest item
            // that is not a split message, or has no template, gives no quick reply.
            val latestItem = chatResponse.last() as? KusSplitChatMessage ?: return@withContext null
            // Example: a last message carrying a KusListMessageTemplate gives a LIST quick reply
            // with its actions in the third argument. Any template type not listed gives null.
            when (val template = latestItem.template ?: return@withContext null) {
                is KusQuickReplyMessageTemplate ->
                    KusQuickReply(KusMessageTemplateType.QUICK_REPLY, template.actions)

                is KusKbDeflectMessageTemplate ->
                    KusQuickReply(KusMessageTemplateType.DEFLECTION, template.actions, null, template.articles)

                is KusMLLMessageTemplate ->
                    KusQuickReply(KusMessageTemplateType.MLL, null, null, null, template.actions.tree.children)

                is KusListMessageTemplate ->
                    KusQuickReply(KusMessageTemplateType.LIST, null, template.actions)

                else -> null
            }
        }

    // Local messages without the given ones, matched by id
    private suspend fun filterLocalMessages(
        tempMessages: List<KusUIChatMessage.SelfChatMessage>,
    ): MutableList<KusUIChatMessage.SelfChatMessage> = withContext(defaultDispatcher) {
        // Works on a copy of the current local messages, so the list that gets posted is a new
        // object.
        val localMessages = _chatUiData.value?.localMessages?.toMutableList() ?: ArrayList()
        localMessages.filter { message ->
            tempMessages.none { it.id == message.id }
        }.toMutableList()
    }

    /**
     * Example: a conversation with users [X, Y] gives X. No conversation, or an empty user list,
     * falls back to a team user built from the settings, and the result is null while the settings
     * have not loaded.
     */
    internal fun getUser(conversation: KusConversation?): KusUser? {
        return conversation?.users?.firstOrNull()
            ?: _chatSettings.value?.dataOrNull?.let {
                KusUser(displayName = it.teamName, avatarUrl = it.teamIconUrl)
            }
    }

    /**
     * Does nothing unless the conversation has loaded successfully. markReadBlock runs in
     * GlobalScope, so it is not cancelled when the view model is cleared.
     */
    fun markRead(isActive: Boolean = false) {
        val result = conversation.value
        if (result is KusResult.Success) {
            GlobalScope.launch {
                markReadBlock(result, isActive)
            }
        }
    }

    /**
     * Every send path ends here. A loaded conversation gets the message posted to it; otherwise a
     * non-null message creates a new conversation. When either fails in the ways handled below,
     * the local copies are stored with FAILED state.
     */
    private fun postMessageWithAttachments(
        message: String?,
        attachments: List<KusChatAttachment>? = null,
        exposureMetadata: KusKbLastDeflectionData? = null,
        action: KusMessageAction? = null,
    ) {
        viewModelScope.launch {
            if (_chatUiData.value?.quickReply != null) { // Remove quick reply
                _chatUiData.postValue(
                    _chatUiData.value?.copy(
                        quickReply = null
                    )
                )
            }
            // Local copies, shown only if sending fails
            val tempMessages = convertToLocalMessages(message, attachments, KusUIChatMessageState.FAILED)

            // The conversation is read at send time. Any result that is not Success, errors
            // included, takes the create branch below.
            when (val conversation = conversation.value) {
                // Conversation exists, post to current one
                is KusResult.Success -> {
                    val result = chatMessageRepository.sendMessageWithAttachment(
                        message = message,
                        messageAction = action,
                        attachments = attachments?.mapNotNull(KusChatAttachment::asNetworkModel).orEmpty(),
                        conversationId = conversation.data.id,
                        lastDeflectionData = exposureMetadata
                    )
                    // if something goes wrong, retry button
                    if (result is KusResult.Error) {
                        // A closed conversation is fetched again instead of keeping the failed
                        // copies, so that message is not offered for retry.
                        if (result.exception is KusConversationClosedException) {
                            retryFetchConversation()
                        } else {
                            upsertLocalMessages(tempMessages)
                        }
                    }
                    // Scrolls after both success and failure, so a failed copy added above comes
                    // into view too.
                    _scrollToBottomEvent.postValue(KusEvent(true))
                }

                // No conversation loaded, create a new one
                else -> {
                    // A null message returns without creating anything or keeping a local copy.
                    // sendClicked and retryMessage pass an empty string instead of null, so their
                    // attachment-only sends continue.
                    if (message == null) return@launch
                    val messageList = arrayListOf(message)
                    val attachments = attachments?.mapNotNull(KusChatAttachment::asNetworkModel)
                    // Set directly rather than posted, since viewModelScope runs on the main
                    // thread. This keeps the send button disabled until the result arrives.
                    creatingConversation.value = true
                    // Reading describeAttributes.custom may throw; in that case the conversation
                    // is created without custom attributes.
                    val custom = try {
                        describeAttributes?.custom
                    } catch (e: Exception) {
                        KusLog.kusLogDebug("Error converting conversation describe attributes")
                        null
                    }
                    val result = chatMessageRepository.createConversation(
                        title.orEmpty(),
                        messageList,
                        attachments.orEmpty(),
                        action,
                        exposureMetadata,
                        custom
                    )
                    when (result) {
                        is KusResult.Success -> {
                            creatingConversation.value = false
                            // Callbacks registered under the screen's original id receive the
                            // created conversation.
                            Dranebex.openNewConversationMap[safeArgsConversationId]?.invoke(
                                KusResult.Success(
                                    result.data.first
                                )
                            )
                            // Switching the id re-runs the conversation, message and typing
                            // pipelines for the new conversation.
                            _conversationId.postValue(result.data.first.id)
                        }

                        is KusResult.Error -> {
                            creatingConversation.value = false
                            upsertLocalMessages(tempMessages)
                            Dranebex.openNewConversationMap[safeArgsConversationId]?.invoke(
                                KusResult.Error(
                                    result.exception
                                )
                            )
                        }

                        else -> creatingConversation.value = false
                    }
                }
            }
        }
    }

    /**
     * Launches retryFetchConversationBlock in viewModelScope, passing a null target on unchanged.
     */
    fun retryFetchConversation(targetConversationId: String? = null) {
        viewModelScope.launch {
            retryFetchConversationBlock(targetConversationId)
        }
    }

    // A "New Conversation" button should be shown if:
    // 1. The chat has been ended
    private fun shouldHideNewConversationButton(
        chatEndedEvent: KusEvent<Boolean>,
        conversationIds: Set<String>,
        networkConnected: Boolean,
        conversationDeletedEvent: KusEvent<Boolean>,
    ): Boolean {
        // Being offline, a chat that has not ended, a deleted conversation or the option being set
        // each hide the button. Example: online, ended, not deleted, option off, with
        // singleSessionChat true and one active id, the button is hidden; with no active ids it is
        // shown.
        val shouldHideNewConversationButton =
            Dranebex.getDranebexOptions()?.shouldHideNewConversationButton ?: false
        val chatEndedEvent = chatEndedEvent.peekContent()
        val conversationDeletedEvent = conversationDeletedEvent.peekContent()

        return if (!networkConnected || !chatEndedEvent || conversationDeletedEvent || shouldHideNewConversationButton) {
            true
        } else {
            return _chatSettings.value?.dataOrNull?.singleSessionChat == true && conversationIds.isNotEmpty()
        }
    }

    /**
     * Throttles start signals to at most one CUST_TYPING_STARTED per 3000 ms. Example: keystrokes
     * at 0, 1000 and 3500 ms send at 0 and at 3500. It does nothing without a conversation id or
     * with the web typing indicator turned off.
     */
    private fun startTyping() {
        val conversationId = conversation.value?.dataOrNull?.id
        if (conversationId.isNullOrBlank() || _chatSettings.value?.dataOrNull?.showTypingIndicatorWeb != true) {
            return
        }

        val now = Calendar.getInstance().timeInMillis

        if (now - lastTypingStatusSentAt > 3000) {
            lastTypingStatusSentAt = now
            // Schedules CUST_TYPING_ENDED 3000 ms after this start, unless a later start or
            // stopTyping cancels the timer first.
            stopTypingAfterDelay()
            viewModelScope.launch {
                chatProvider.sendTypingStatus(
                    conversationId,
                    KusTypingStatus.CUST_TYPING_STARTED
                )
            }
        }
    }

    /**
     * Called when the text becomes blank. It cancels the pending automatic stop, resets the
     * throttle and sends the end signal at once.
     */
    private fun stopTyping() {
        conversation.value?.dataOrNull?.id.let { conversationId ->
            if (conversationId.isNullOrBlank() || _chatSettings.value?.dataOrNull?.showTypingIndicatorWeb != true) {
                return
            }
            customerTypingIndicatorTimer.cancel()
            lastTypingStatusSentAt = 0
            viewModelScope.launch {
                chatProvider.sendTypingStatus(
                    conversationId,
                    KusTypingStatus.CUST_TYPING_ENDED
                )
            }
        }
    }

    private fun stopTypingAfterDelay() {
        conversation.value?.dataOrNull?.id.let { conversationId ->
            if (conversationId.isNullOrBlank() || _chatSettings.value?.dataOrNull?.showTypingIndicatorWeb != true) {
                return
            }
            customerTypingIndicatorTimer.cancel()
            customerTypingIndicatorTimer = Timer()
            customerTypingIndicatorTimer.schedule(object : TimerTask() {
                override fun run() {
                    viewModelScope.launch {
                        chatProvider.sendTypingStatus(
                            conversationId,
                            KusTypingStatus.CUST_TYPING_ENDED
                        )
                    }
                }
            }, 3000)
        }
    }

    override fun onCleared() {
        super.onCleared()
        // Ends the timer's thread; viewModelScope, which its task sends through, ends here too.
        customerTypingIndicatorTimer.cancel()
    }

    /**
     * Subscribes only when the settings enable the customer typing indicator and the conversation
     * has a shared-conversation channel, whose name is used as the id.
     */
    internal fun subscribeToTypingIndicators() {
        viewModelScope.launch {
            val sharedConversationId =
                conversation.value?.dataOrNull?.channelInfo?.data?.channels?.find { channel ->
                    channel.type == KusChannelType.SHARED_CONVERSATION.value
                }?.name
            val showTypingIndicator =
                chatSettings.value?.dataOrNull?.showTypingIndicatorCustomerWeb == true
            if (showTypingIndicator && !sharedConversationId.isNullOrBlank()) {
                chatProvider.subscribeToTypingStatus(sharedConversationId)
            }
        }
    }

    /**
     * Uses the same checks as subscribing, on current values, and runs in GlobalScope rather than
     * viewModelScope.
     */
    private fun unsubscribeFromTypingIndicators() {
        GlobalScope.launch {
            val sharedConversationId =
                conversation.value?.dataOrNull?.channelInfo?.data?.channels?.find { channel ->
                    channel.type == KusChannelType.SHARED_CONVERSATION.value
                }?.name
            val showTypingIndicator =
                chatSettings.value?.dataOrNull?.showTypingIndicatorCustomerWeb == true
            if (showTypingIndicator && !sharedConversationId.isNullOrBlank()) {
                chatProvider.unsubscribeFromTypingStatus(sharedConversationId)
            }
        }
    }

    /**
     * Adds to the current list and sets the same list instance again, which still notifies
     * observers, including the send-button source.
     */
    fun attachDocument(thumbnailAttachment: KusThumbnailFile) {
        (_inputAttachments.value ?: arrayListOf()).run {
            add(thumbnailAttachment)
            _inputAttachments.value = this
        }
    }

    // ================================================================================================
    // OnClick Events
    // ================================================================================================
    fun fetchChatMessages(conversationID: String? = null) {
        viewModelScope.launch {
            fetchChatMessagesBlock(conversationID)
        }
    }

    /**
     * Example: title "Blue" with details "Large" sends "Blue - Large", and blank details send just
     * "Blue". The same text is both the message and the action's display text.
     */
    fun kObjectSelected(action: KusKObjectAction) {
        val text = StringBuilder()
            .append(action.titleText)
            .apply {
                action.detailsText.takeIf { !it.isNullOrBlank() }?.let { append(" - ${action.detailsText}") }
            }
            .toString()
        val messageAction = KusMessageAction(text, action.value)
        postMessageWithAttachments(text, action = messageAction)
    }

    /**
     * Deflection data for the shown articles is fetched first and sent with the follow-up as
     * exposure metadata.
     */
    fun kbDeflectFollowupClicked(action: KusMessageAction, articles: List<KusKbArticle>?) {
        viewModelScope.launch {
            val exposure = kbRepository.getKbLastDeflectionData(articles)
            postMessageWithAttachments(action.displayText, null, exposure, action = action)
        }
    }

    /**
     * Sends the option's display name as the text, with its full path as the action value.
     */
    fun mllOptionSelected(mllSelection: KusMllSelection) {
        val action = KusMessageAction(mllSelection.displayName, mllSelection.fullPath)
        postMessageWithAttachments(mllSelection.displayName, action = action)
    }

    /**
     * Unsubscribing and marking read both launch in GlobalScope and read the conversation's
     * current value. The repository is then cleared without waiting for them.
     */
    fun onDestroy() {
        unsubscribeFromTypingIndicators()
        markRead(isActive = true)
        chatMessageRepository.clear()
    }

    /**
     * Removes by equality from the current list and sets the same instance again. A file that is
     * not in the list changes nothing but still notifies observers.
     */
    fun removeAttachment(thumbnailFile: KusThumbnailFile) {
        (inputAttachments.value ?: arrayListOf()).run {
            remove(thumbnailFile)
            _inputAttachments.value = this
        }
    }

    fun requestPermission(permission: KusRequestPermission) {
        _requestPermissionEvent.value = KusEvent(permission)
    }

    /**
     * The failed copy is removed first. If the resend fails again it creates fresh local copies
     * with new ids, and null text becomes an empty string.
     */
    fun retryMessage(tempChatMessage: KusUIChatMessage.SelfChatMessage) {
        viewModelScope.launch {
            // Remove the failed message before resending it
            deleteLocalMessages(listOf(tempChatMessage))
            postMessageWithAttachments(
                tempChatMessage.message.orEmpty(),
                tempChatMessage.attachment?.let { listOf(it) }
            )
        }
    }

    /**
     * Attachments are taken and cleared before sending, so the input row empties at once. The
     * typed text stays in inputText.
     */
    fun sendClicked() {
        KusLog.kusLogDebug("Send Clicked")
        val attachments =
            _inputAttachments.value?.mapTo(ArrayList(), KusThumbnailFile::asChatAttachment)
        _inputAttachments.value = arrayListOf()
        lastSeenIndex = null
        postMessageWithAttachments(inputText.value.orEmpty(), attachments)
    }

    fun sendQuickReply(action: KusMessageAction) {
        postMessageWithAttachments(action.displayText, action = action)
    }

    fun startIntent(kusStartIntent: KusStartIntent) {
        _startIntentEvent.value = KusEvent(kusStartIntent)
    }

    /**
     * Uses _conversationId, which holds the new id after a creation, and sends an empty string
     * when it is null. A follow-up question shows the feedback form, otherwise the confirmation,
     * and any non-Success result shows the offline toast.
     */
    fun submitSatisfactionRating(
        rating: Int,
        satisfaction: KusUIChatSatisfaction,
    ) {
        viewModelScope.launch {
            val satisfactionRating = chatMessageRepository.submitSatisfactionRating(
                conversationSatisfactionId = satisfaction.id,
                rating = rating,
                conversationId = _conversationId.value ?: ""
            )
            when (satisfactionRating) {
                is KusResult.Success -> {
                    val uiSatisfaction =
                        satisfactionRating.data.asUIModel(getUser(conversation = null))
                    val showSatisfactionFeedback =
                        conversation.value != null && uiSatisfaction.id.isNotEmpty() && uiSatisfaction.hasFollowupQuestion
                    if (showSatisfactionFeedback) {
                        _showSatisfactionFeedback.postValue(KusEvent(uiSatisfaction))
                    } else {
                        _showSatisfactionConfirmation.postValue(KusEvent(uiSatisfaction))
                    }
                }

                else -> {
                    _showOfflineErrorToast.postValue(
                        KusEvent(R.string.kus_offline_try_again)
                    )
                }
            }
        }
    }

    /**
     * Blank text ends typing at once; any other text goes through the throttled start.
     */
    fun textChanged(message: String?) {
        inputText.value = message
        if (inputText.value.isNullOrBlank()) {
            stopTyping()
        } else {
            startTyping()
        }
    }

    /**
     * Example: true keeps the current new-message flag and shows scroll-down; false clears both
     * flags.
     */
    fun toggleScrollButton(shouldShowNewMessageText: Boolean) {
        val showNewMessageText =
            if (shouldShowNewMessageText) _showScrollButton.value?.shouldShowNewMessageText ?: false else false
        _showScrollButton.postValue(
            _showScrollButton.value?.copy(
                shouldShowScrollDown = shouldShowNewMessageText,
                shouldShowNewMessageText = showNewMessageText
            )
        )
    }

    /**
     * Drops any local messages that share an id with the given ones, then appends the given ones
     * at the end, so a message stored twice with the same id appears once.
     */
    internal suspend fun upsertLocalMessages(messages: List<KusUIChatMessage.SelfChatMessage>) = withContext(defaultDispatcher) {
        messages.run {
            val list = filterLocalMessages(tempMessages = messages).toMutableList().apply {
                addAll(messages)
            }
            _chatUiData.postValue(
                _chatUiData.value?.copy(localMessages = list) ?: ChatUiData(
                    localMessages = list
                )
            )
        }
    }

    /**
     * Only hands the article to kbRepository; nothing else in this view model changes.
     */
    fun visitKbArticle(data: KusKbArticle) {
        kbRepository.addKbDeflectArticle(data)
    }
}
