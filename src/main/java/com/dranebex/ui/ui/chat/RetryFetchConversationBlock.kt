/*
 * Refetches the conversation and its messages when a conversation is loaded and not deleted, then
 * removes local messages if the fetched conversation is closed.
 */
package com.dranebex.ui.ui.chat

internal suspend fun KusChatViewModel.retryFetchConversationBlock(
  conversationId: String?
) {
  val id = conversationId ?: conversation.value?.dataOrNull?.id
  // False when no conversation has loaded yet, so that case also returns early.
  val shouldFetchNewConversation =
    conversation.value?.dataOrNull?.isDeleted == false

  if (id.isNullOrBlank() || !shouldFetchNewConversation) return

  val fetchedConversation = chatMessageRepository.fetchCurrentConversation(
    id
  )
  chatMessageRepository.fetchChatMessages(conversationId = id)
  if (fetchedConversation.dataOrNull?.isConversationClosed == true) {
    chatUiData.value?.localMessages?.let { kusLocalChatMessages ->
      deleteLocalMessages(kusLocalChatMessages)
    }
  }
}
