/*
 * Feeds the repository's current-conversation LiveData into a LiveData builder scope, so the view
 * model's conversation stream comes straight from the repository.
 */
package com.dranebex.ui.ui.chat

import androidx.lifecycle.LiveDataScope
import com.dranebex.core.models.KusResult
import com.dranebex.core.models.chat.KusConversation

internal class KusChatViewModelConversationCollector(
    private val model: KusChatViewModel,
) {

    suspend operator fun invoke(scope: LiveDataScope<KusResult<KusConversation>>) {
        scope.emitSource(model.chatMessageRepository.getCurrentConversationLiveData())
    }
}
