/*
 * Gives true only when the conversation result succeeded and its user list is neither null nor
 * empty.
 */
package com.dranebex.ui.ui.chat

import androidx.arch.core.util.Function
import com.dranebex.core.models.KusResult
import com.dranebex.core.models.chat.KusConversation

internal class ConversationHasUsersMapper :
  Function<KusResult<KusConversation>, Boolean> {
  override fun apply(conversation: KusResult<KusConversation>): Boolean {
    // Any non-success result gives false.
    return conversation is KusResult.Success &&
      !conversation.data.users.isNullOrEmpty()
  }
}
