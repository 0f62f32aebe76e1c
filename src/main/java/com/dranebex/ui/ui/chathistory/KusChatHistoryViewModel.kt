/*
 * Backs the chat history screen by turning repository conversations, one-off chat settings and
 * chat availability, and network state into LiveData the screen observes. Settings are fetched
 * once in init; the conversation list is rebuilt whenever the conversation result or the settings
 * change, but only while both are Success. That list is filtered, sorted newest first and mapped
 * off the main thread by convertToModel. Some derived values read conversationList.value or
 * _chatSettings.value directly, so they see whatever those hold at the moment they are evaluated.
 * openChat turns notification taps into one-shot open-conversation events.
 */
package com.dranebex.ui.ui.chathistory

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Transformations
import androidx.lifecycle.ViewModel
import androidx.lifecycle.liveData
import androidx.lifecycle.map
import androidx.lifecycle.viewModelScope
import com.dranebex.core.models.KusChatAvailability
import com.dranebex.core.models.KusChatSetting
import com.dranebex.core.models.KusResult
import com.dranebex.core.models.chat.KusConversation
import com.dranebex.core.models.chat.KusUser
import com.dranebex.core.providers.KusChatProvider
import com.dranebex.ui.Dranebex
import com.dranebex.ui.model.KusEvent
import com.dranebex.ui.model.KusUIConversation
import com.dranebex.ui.model.toUIConversation
import com.dranebex.ui.repository.KusUiConversationRepository
import com.dranebex.ui.utils.KusNetworkMonitor
import com.dranebex.ui.utils.extensions.combine
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * defaultDispatcher is the context convertToModel maps on, so it can be swapped for another
 * dispatcher.
 */
class KusChatHistoryViewModel(
    private val chatProvider: KusChatProvider,
    private val conversationRepository: KusUiConversationRepository,
    private val defaultDispatcher: CoroutineDispatcher = Dispatchers.Default,
    networkMonitor: KusNetworkMonitor
) : ViewModel() {

    private val _chatSettings: MutableLiveData<KusResult<KusChatSetting>> =
        MutableLiveData<KusResult<KusChatSetting>>()
    val chatSettings: LiveData<KusResult<KusChatSetting>> = _chatSettings

    /**
     * Holds the id of the last notification openChat acted on; it starts null, so the first Int
     * passed always differs from it.
     */
    private var pushNotificationId: Int? = null
    private val _openConversationWithId: MutableLiveData<KusEvent<String>> =
        MutableLiveData<KusEvent<String>>()
    val openConversationWithId: LiveData<KusEvent<String>> = _openConversationWithId

    internal val conversationResult: LiveData<KusResult<List<KusConversation>>> =
        conversationRepository.observeConversations()

    /**
     * True only while the conversation result is Loading; Success and Error both stop the refresh
     * indicator.
     */
    private val _swipeRefreshValue: LiveData<Boolean> =
        Transformations.map(conversationResult) { it is KusResult.Loading }
    val swipeRefreshValue: LiveData<Boolean> = _swipeRefreshValue

    val conversationList: MediatorLiveData<List<KusUIConversation>> =
        MediatorLiveData<List<KusUIConversation>>()

    /**
     * Availability is queried once, when this LiveData first becomes active; any non-Success
     * result is treated as KUS_DISABLED.
     */
    val chatAvailability: LiveData<KusChatAvailability> = liveData {
        when (val result: KusResult<KusChatAvailability> = chatProvider.isChatAvailable()) {
            is KusResult.Success -> emit(result.data)
            else -> emit(KusChatAvailability.KUS_DISABLED)
        }
    }

    val greetingText: LiveData<String?> =
        combine(chatAvailability, chatSettings) { isChatAvailable, settings ->
            if (isChatAvailable != KusChatAvailability.KUS_ONLINE) {
                // Every state other than KUS_ONLINE uses the off-hours message; if settings are
                // not Success the text is null.
                settings.dataOrNull?.offHoursMessage
            } else {
                settings.dataOrNull?.greeting
            }
        }

    /**
     * Outside KUS_ONLINE the waiting text is an empty string rather than null.
     */
    val waitingText: LiveData<String?> =
        combine(chatAvailability, chatSettings) { isChatAvailable, settings ->
            if (isChatAvailable != KusChatAvailability.KUS_ONLINE) "" else settings.dataOrNull?.waitMessage
        }

    val networkConnected: LiveData<Boolean> = networkMonitor.observeNetworkState().map { it }

    /**
     * Reads conversationList.value directly, so a list change on its own does not re-run this
     * check; an error only counts while nothing has been shown yet.
     */
    val networkError: LiveData<Boolean> = combine(
        conversationResult,
        networkConnected
    ) { result, connected ->
        connected && result is KusResult.Error && conversationList.value.isNullOrEmpty()
    }

    /**
     * Each connectivity change is wrapped in a fresh event, so the reconnect decision is consumed
     * once.
     */
    val tryReconnect: LiveData<KusEvent<Boolean>> =
        networkConnected.map { KusEvent(networkMonitor.shouldReconnect(it)) }

    val emptyChatHistory: LiveData<Pair<Boolean, String?>> = combine(
        conversationResult,
        networkConnected,
        chatAvailability,
        chatSettings,
        conversationList
    ) { result: KusResult<List<KusConversation>>, networkConnected: Boolean, chatAvailability: KusChatAvailability, chatSettings: KusResult<KusChatSetting>, chatList: List<KusUIConversation>? ->
        val imageUrl: String? = if (chatAvailability == KusChatAvailability.KUS_ONLINE) {
            // The off-hours image is only offered when chat is not online.
            null
        } else {
            chatSettings.dataOrNull?.offHoursImageUrl
        }
        // For example, connected with a Success holding only draft conversations gives an empty
        // filtered list, so the empty view shows.
        val shouldShowEmptyChatHistory =
            networkConnected && result is KusResult.Success && chatList.isNullOrEmpty()
        return@combine Pair(shouldShowEmptyChatHistory, imageUrl)
    }

    val hideNewConversationButton: LiveData<Boolean> = combine(
        conversationResult,
        conversationList
    ) { result, list -> shouldHideNewConversationButton(result, list) }

    val hideNewConversationButtonInEmptyView: LiveData<Boolean> = liveData {
        // A global option that defaults to false when no options are set.
        emit(Dranebex.dranebexOptions?.shouldHideNewConversationButton ?: false)
    }

    private val _dranebexBranding: MutableLiveData<Boolean> = MutableLiveData<Boolean>()
    val dranebexBranding: LiveData<Boolean> = _dranebexBranding

    init {
        viewModelScope.launch {
            // viewModelScope runs on the main thread, so the settings can be assigned with .value
            // once the fetch returns.
            _chatSettings.value = chatProvider.getChatSettings()
            // Branding stays shown when the settings fetch fails or carries no flag.
            val showBranding: Boolean =
                _chatSettings.value?.dataOrNull?.showBrandingIdentifier ?: true
            _dranebexBranding.postValue(showBranding)
        }

        // Results of this fetch arrive through conversationResult, not as a return value.
        fetchConversations(isRefreshing = false)

        // Pairing both sources lets the list rebuild when either the conversations or the settings
        // change.
        conversationList.addSource(
            combine(conversationResult, chatSettings) { first: KusResult<List<KusConversation>>, second: KusResult<KusChatSetting> ->
                Pair(
                    first,
                    second
                )
            }
        ) { (conversations, settings) ->
            if (conversations is KusResult.Success && settings is KusResult.Success) {
                // A coroutine is needed because convertToModel suspends; the list is assigned
                // after the default-dispatcher mapping finishes.
                viewModelScope.launch {
                    conversationList.value =
                        convertToModel(
                            conversations.data
                                .filter { it.isConversationDeleted.not() && it.isDraftConversation.not() }
                                .sortedByDescending { it.lastMessageAt },
                            settings.data
                        )
                }
            }
        }
    }

    /**
     * The global hide option wins; Loading hides only in single-session mode, Error always hides,
     * and Success hides when nothing is listed or when single-session mode already has an open
     * conversation.
     */
    private fun shouldHideNewConversationButton(
        result: KusResult<List<KusConversation>>,
        conversationList: List<KusUIConversation>?
    ): Boolean {
        if (Dranebex.dranebexOptions?.shouldHideNewConversationButton == true) return true
        // Settings are read at call time rather than passed in, so a settings change alone does
        // not re-evaluate this.
        val singleSessionChat: Boolean = _chatSettings.value?.dataOrNull?.singleSessionChat ?: false
        return when (result) {
            is KusResult.Loading -> singleSessionChat
            is KusResult.Error -> true
            is KusResult.Success -> {
                if (conversationList.isNullOrEmpty()) {
                    return true
                }
                // Counts from the raw result, not the filtered list; for example, with
                // single-session on and 3 conversations of which 1 is open, the count is 1 and the
                // button is hidden.
                val openConversationCount = result.data.count { conversation ->
                    !conversation.isConversationClosed &&
                        !conversation.isConversationDeleted &&
                        !conversation.isDraftConversation
                }
                singleSessionChat && openConversationCount > 0
            }
        }
    }

    fun fetchConversations(isRefreshing: Boolean) {
        viewModelScope.launch {
            conversationRepository.fetchConversations(isRefreshing)
        }
    }

    suspend fun convertToModel(
        conversations: List<KusConversation>,
        settings: KusChatSetting
    ): List<KusUIConversation> = withContext(defaultDispatcher) {
        val uiConversationList: MutableList<KusUIConversation> = mutableListOf<KusUIConversation>()
        // Deleted conversations are skipped here too, so callers that pass unfiltered lists get
        // the same result.
        conversations.forEach { conversation ->
            if (conversation.isConversationDeleted) {
                return@forEach
            }
            // Rated closed conversations and conversations without users are shown with the team identity
            val uiConversation: KusUIConversation =
                if ((!conversation.isConversationClosed || conversation.satisfaction == null) &&
                    !conversation.users.isNullOrEmpty()
                ) {
                    // The first listed user stands for the conversation; for users [A, B] the row
                    // shows A.
                    conversation.toUIConversation(conversation.users?.first())
                } else {
                    conversation.toUIConversation(
                        KusUser(displayName = settings.teamName, avatarUrl = settings.teamIconUrl)
                    )
                }
            uiConversationList.add(uiConversation)
        }
        return@withContext uiConversationList
    }

    /**
     * Ignores a repeat of the last handled notification id and a conversation id equal to the
     * literal "-1"; postValue lets it be called from any thread.
     */
    fun openChat(notificationId: Int, conversationId: String) {
        if (notificationId != pushNotificationId && conversationId != "-1") {
            _openConversationWithId.postValue(KusEvent(conversationId))
            pushNotificationId = notificationId
        }
    }
}
