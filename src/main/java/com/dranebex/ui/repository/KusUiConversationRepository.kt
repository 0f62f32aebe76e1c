/*
 * Declares the conversation-list side of the chat data layer: one LiveData of all conversations
 * wrapped in KusResult, plus suspend calls that fetch, create, merge or patch conversations.
 */
package com.dranebex.ui.repository

import androidx.lifecycle.LiveData
import com.dranebex.core.models.KusResult
import com.dranebex.core.models.chat.KusChatMessage
import com.dranebex.core.models.chat.KusConversation
import com.dranebex.core.models.chat.KusConversationPreview
import com.dranebex.core.models.chat.KusKbLastDeflectionData
import com.dranebex.core.models.chat.KusMessageAction
import com.dranebex.core.models.chat.KusUploadAttachment
import com.dranebex.core.models.chat.KusUser

interface KusUiConversationRepository {
    fun observeConversations(): LiveData<KusResult<List<KusConversation>>>
    /**
     * Takes a whole conversation, while the three updates below each patch one field keyed by
     * conversation id.
     */
    suspend fun addOrReplace(conversation: KusConversation)
    suspend fun updatePreview(conversationId: String, preview: KusConversationPreview)
    suspend fun updateUnreadCount(conversationId: String, unreadCount: Int)
    suspend fun updateLastMessageAt(conversationId: String, lastMessageAt: Long)
    /**
     * Unlike the field updates, adding an agent hands back the resulting conversation in a
     * KusResult.
     */
    suspend fun addAgent(conversationId: String, agent: KusUser): KusResult<KusConversation>
    suspend fun onConversationMerged(source: KusConversation, target: KusConversation)
    suspend fun createConversation(
        title: String,
        messages: List<String>,
        attachments: List<KusUploadAttachment>,
        messageAction: KusMessageAction? = null,
        lastDeflectionData: KusKbLastDeflectionData? = null,
        attributes: Map<String, Any>? = null
    ): KusResult<Pair<KusConversation, List<KusChatMessage>>>

    /**
     * isRefreshing defaults to false, so a bare call is a non-refreshing fetch.
     */
    suspend fun fetchConversations(isRefreshing: Boolean = false)
    fun clear()
}
