/*
 * Tells the chat provider that the customer stopped typing in the given conversation.
 */
package com.dranebex.ui.ui.chat

import com.dranebex.core.models.chat.KusTypingStatus

internal suspend fun KusChatViewModel.stopTypingBlock(conversationId: String) {
    chatProvider.sendTypingStatus(
      conversationId,
      KusTypingStatus.CUST_TYPING_ENDED
    )
}
