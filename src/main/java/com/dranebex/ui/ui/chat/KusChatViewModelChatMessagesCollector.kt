/*
 * When the conversation result is a success and the conversation is not deleted, this subscribes
 * to typing indicators and forwards that conversation's message LiveData into the scope; otherwise
 * it emits nothing.
 */
package com.dranebex.ui.ui.chat

import androidx.lifecycle.LiveDataScope
import com.dranebex.core.models.KusResult
import com.dranebex.core.models.chat.KusConversation

internal class KusChatViewModelChatMessagesCollector(
    private val result: KusResult<KusConversation>,
    private val model: KusChatViewModel,
) {

    suspend operator fun invoke(scope: LiveDataScope<KusResult<List<Any>>>) {
        if (result is KusResult.Success &&
            !result.data.isConversationDeleted
        ) {
            model.subscribeToTypingIndicators()
            val data = model.chatMessageRepository.observeChatMessages(result.data.id)
            // emitSource detaches any source this scope added earlier, so only the latest
            // conversation's messages flow.
            scope.emitSource(data)
        }
    }
}
