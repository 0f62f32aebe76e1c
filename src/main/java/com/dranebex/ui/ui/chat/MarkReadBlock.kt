package com.dranebex.ui.ui.chat

import com.dranebex.core.models.KusResult
import com.dranebex.core.models.chat.KusChannelType
import com.dranebex.core.models.chat.KusConversation

/**
 * Callers must pass a Success result, since the cast below requires it.
 */
internal suspend fun KusChatViewModel.markReadBlock(
  currentConversation: KusResult<KusConversation>,
  fragmentDestroyedOrPaused: Boolean
) {
  // The name comes from the first conversation-type channel, and is null when channel info or
  // such a channel is absent.
  val channel = (currentConversation as KusResult.Success)
    .dataOrNull
    ?.channelInfo
    ?.data
    ?.channels
    ?.firstOrNull { it.type == KusChannelType.CONVERSATION.value }
    ?.name
  chatMessageRepository.markNewMessagesRead(
    conversationId = currentConversation.data.id,
    conversationChannelName = channel,
    viewWasHidden = fragmentDestroyedOrPaused
  )
}
