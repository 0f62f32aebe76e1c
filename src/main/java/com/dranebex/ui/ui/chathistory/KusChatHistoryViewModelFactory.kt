/*
 * Builds a KusChatHistoryViewModel from the chat provider, the conversation repository and the
 * network monitor it was given.
 */
package com.dranebex.ui.ui.chathistory

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.dranebex.core.providers.KusChatProvider
import com.dranebex.ui.repository.KusUiConversationRepository
import com.dranebex.ui.utils.KusNetworkMonitor

internal class KusChatHistoryViewModelFactory(
    private val chatProvider: KusChatProvider,
    private val conversationRepository: KusUiConversationRepository,
    private val networkMonitor: KusNetworkMonitor,
) : ViewModelProvider.Factory {
    /**
     * The cast is unchecked because create returns a KusChatHistoryViewModel for whatever
     * modelClass is asked for.
     */
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T =
        KusChatHistoryViewModel(chatProvider, conversationRepository, networkMonitor = networkMonitor) as T
}
