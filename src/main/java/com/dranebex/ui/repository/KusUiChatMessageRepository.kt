/*
 * Declares what the chat screen's data layer offers for one conversation: the current conversation
 * and its messages as LiveData, typing indicators per conversation, and suspend calls to send,
 * create, mark read, merge and rate. Observers get LiveData, while fetches and writes are suspend
 * functions that callers must run from a coroutine.
 */
package com.dranebex.ui.repository

import androidx.lifecycle.LiveData
import com.dranebex.core.models.KusResult
import com.dranebex.core.models.chat.KusChatMessage
import com.dranebex.core.models.chat.KusConversation
import com.dranebex.core.models.chat.KusKbLastDeflectionData
import com.dranebex.core.models.chat.KusMessageAction
import com.dranebex.core.models.chat.KusSatisfaction
import com.dranebex.core.models.chat.KusTypingIndicator
import com.dranebex.core.models.chat.KusUploadAttachment
import com.dranebex.core.models.chat.KusUser
import com.dranebex.ui.model.KusSplitChatMessage

interface KusUiChatMessageRepository {
    /**
     * The conversation comes wrapped in KusResult, so observers handle the wrapper rather than a
     * bare conversation.
     */
    fun getCurrentConversationLiveData(): LiveData<KusResult<KusConversation>>
    suspend fun fetchCurrentConversation(conversationId: String): KusResult<KusConversation>
    suspend fun setCurrentConversationFromId(conversationId: String)
    /**
     * The Boolean result is the only thing the caller learns about whether the message was added
     * or ignored.
     */
    suspend fun addOrIgnoreChatMessage(
        conversationId: String,
        chatMessage: KusChatMessage
    ): Boolean

    suspend fun getInitialMessages(): List<KusSplitChatMessage>
    fun updateAgentTyping(conversationId: String, indicator: KusTypingIndicator)
    /**
     * The observed value is nullable, so observers must handle having no indicator for that
     * conversation.
     */
    fun observeAgentTypingIndicator(conversationId: String): LiveData<KusTypingIndicator?>
    /**
     * Only message, attachments and conversationId lack defaults, and message is nullable, so a
     * call may pass attachments with no text.
     */
    suspend fun sendMessageWithAttachment(
        message: String?,
        messageAction: KusMessageAction? = null,
        attachments: List<KusUploadAttachment>,
        conversationId: String,
        lastDeflectionData: KusKbLastDeflectionData? = null
    ): KusResult<KusChatMessage>

    suspend fun fetchChatMessages(conversationId: String)
    /**
     * Elements are typed as Any, so consumers must check each item's type before use.
     */
    suspend fun observeChatMessages(conversationId: String): LiveData<KusResult<List<Any>>>
    fun isValidConversationId(id: String): Boolean
    suspend fun updateIfCurrentConversation(conversation: KusConversation)
    suspend fun createConversation(
        title: String,
        messages: List<String>,
        attachments: List<KusUploadAttachment>,
        messageAction: KusMessageAction? = null,
        lastDeflectionData: KusKbLastDeflectionData? = null,
        attributes: Map<String, Any>? = null
    ): KusResult<Pair<KusConversation, List<KusChatMessage>>>

    /**
     * Both identifiers are nullable, so a caller may pass neither.
     */
    suspend fun markNewMessagesRead(
        conversationId: String?,
        conversationChannelName: String?,
        viewWasHidden: Boolean
    )

    fun onConversationMerged(source: KusConversation, target: KusConversation)
    fun onCustomerDeleted()
    suspend fun getOrgAsUser(): KusUser?
    suspend fun onSatisfactionReceived(
        conversationId: String,
        satisfaction: KusSatisfaction
    ): Boolean

    suspend fun submitSatisfactionRating(
        conversationSatisfactionId: String,
        rating: Int,
        conversationId: String
    ): KusResult<KusSatisfaction>

    fun clear()
}
