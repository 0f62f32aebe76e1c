/*
 * Fetches chat messages, using the stored conversation id when the argument is null or blank.
 */
package com.dranebex.ui.ui.chat

internal suspend fun KusChatViewModel.fetchChatMessagesBlock(conversationId: String?) {
  val id = if (conversationId.isNullOrBlank()) _conversationId.value else conversationId
  id?.takeIf { it.isNotBlank() }?.let { chatMessageRepository.fetchChatMessages(it) }
}
