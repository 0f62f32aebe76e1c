/*
 * Ends one conversation through KusChatProvider and reports the progress as LiveData.
 * chatEndedEvent starts at Success(false). Each endChat call first posts Loading, then posts
 * Success(true) on success, or logs the error and posts Success(false).
 */
package com.dranebex.ui.ui.chat.end

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.dranebex.core.models.KusResult
import com.dranebex.core.providers.KusChatProvider
import com.dranebex.core.utils.log.KusLog
import kotlinx.coroutines.launch

internal class KusEndChatViewModel(
    private val conversationId: String,
    private val chatProvider: KusChatProvider
) : ViewModel() {

    private val _chatEndedEvent = MutableLiveData<KusResult<Boolean>>()
    val chatEndedEvent: LiveData<KusResult<Boolean>> = _chatEndedEvent

    /**
     * Starting at Success(false) lets an observer see a settled state before any attempt to end
     * the chat.
     */
    init {
        (chatEndedEvent as MutableLiveData).setValue(KusResult.Success(false))
    }

    fun endChat() {
        viewModelScope.launch {
            // viewModelScope runs on the main dispatcher, so setValue can be called here.
            _chatEndedEvent.setValue(KusResult.Loading)

            val result = chatProvider.endConversation(conversationId)
            if (result is KusResult.Success) {
                _chatEndedEvent.setValue(KusResult.Success(true))
            } else if (result is KusResult.Error) {
                KusLog.kusLogDebug("Error ending chat ${result.exception.localizedMessage}")
                // A failure is reported as Success(false) rather than as Error, so the sheet stays
                // open and only restores its button.
                _chatEndedEvent.setValue(KusResult.Success(false))
            }
        }
    }
}
