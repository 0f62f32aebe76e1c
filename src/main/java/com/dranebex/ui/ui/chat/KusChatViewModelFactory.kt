/*
 * Builds the chat view model from values captured at construction, passing the conversation,
 * display and repository dependencies straight to its constructor.
 */
package com.dranebex.ui.ui.chat

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.dranebex.core.models.KusInitialMessage
import com.dranebex.core.providers.KusChatProvider
import com.dranebex.ui.model.KusDescribeAttributes
import com.dranebex.ui.repository.KusUiChatMessageRepository
import com.dranebex.ui.repository.KusUiKbRepository
import com.dranebex.ui.utils.KusNetworkMonitor

/**
 * Each constructor value goes to the view model as given, except conversationId.
 */
class KusChatViewModelFactory(
  private val conversationId: String?,
  private val title: String?,
  private val defaultMessage: KusInitialMessage?,
  private val describeAttributes: KusDescribeAttributes?,
  private val chatProvider: KusChatProvider,
  private val chatMessageRepository: KusUiChatMessageRepository,
  private val kbRepository: KusUiKbRepository,
  private val networkMonitor: KusNetworkMonitor
) : ViewModelProvider.NewInstanceFactory() {
  /**
   * Ignores modelClass and always returns a KusChatViewModel cast to T; a null conversationId is
   * passed on as an empty string.
   */
  override fun <T : ViewModel> create(modelClass: Class<T>): T =
    KusChatViewModel(
      safeArgsConversationId = conversationId ?: "",
      title = title,
      defaultMessage = defaultMessage,
      describeAttributes = describeAttributes,
      chatProvider = chatProvider,
      chatMessageRepository = chatMessageRepository,
      kbRepository = kbRepository,
      networkMonitor = networkMonitor
    ) as T
}
