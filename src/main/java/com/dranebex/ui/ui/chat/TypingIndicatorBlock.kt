/*
 * Feeds the typing-indicator live data from the repository's agent typing stream, keyed by
 * conversation id, only for a successfully loaded conversation.
 */
package com.dranebex.ui.ui.chat

import androidx.lifecycle.LiveDataScope
import com.dranebex.core.models.KusResult
import com.dranebex.core.models.chat.KusConversation
import com.dranebex.core.models.chat.KusTypingIndicator

internal suspend fun LiveDataScope<KusTypingIndicator?>.typingIndicatorBlock(
  result: KusResult<KusConversation>,
  model: KusChatViewModel
) {
  when (result) {
    is KusResult.Success -> emitSource(
      model.chatMessageRepository.observeAgentTypingIndicator(
        result.data.id
      )
    )
    else -> Unit
  }
}
