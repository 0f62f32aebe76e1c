/*
 * Builds KusEndChatViewModel with a conversation id and a chat provider, which the default
 * no-argument factory cannot supply.
 */
package com.dranebex.ui.ui.chat.end

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.dranebex.core.providers.KusChatProvider

internal class KusEndChatViewModelFactory(
    private val conversationId: String,
    private val chatProvider: KusChatProvider
) : ViewModelProvider.NewInstanceFactory() {

    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // The cast is unchecked, so callers must request KusEndChatViewModel::class.java, as the
        // bottom sheet does.
        return KusEndChatViewModel(conversationId, chatProvider) as T
    }
}
