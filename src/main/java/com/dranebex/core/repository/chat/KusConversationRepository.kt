package com.dranebex.core.repository.chat

import com.dranebex.core.models.KusResult
import com.dranebex.core.models.chat.KusConversation
import com.dranebex.core.models.chat.KusConversationStatus
import com.dranebex.core.network.api.KusClientChatApi
import java.util.concurrent.ConcurrentHashMap

/**
 * The customer's conversations, kept as last fetched or heard of, with their unread counts. Each
 * conversation it learns of is handed to [onConversation] (which subscribes to its channels).
 */
internal class KusConversationRepository(
    private val service: KusClientChatApi,
    private val onConversation: suspend (KusConversation) -> Unit,
) {
    private val conversations = ConcurrentHashMap<String, KusConversation>()
    private val unreadCounts = ConcurrentHashMap<String, Int>()

    val all: List<KusConversation> get() = conversations.values.sortedByDescending { it.lastMessageAt ?: 0 }
    val unreadCount: Int get() = unreadCounts.values.sum()
    val activeConversationIds: Set<String>
        get() = conversations.values.filter { !it.isConversationClosed && !it.deleted }.map { it.id }.toSet()

    suspend fun getConversation(conversationId: String): KusResult<KusConversation> =
        conversations[conversationId]?.let { KusResult.Success(it) } ?: fetchConversation(conversationId)

    suspend fun fetchConversation(conversationId: String): KusResult<KusConversation> = try {
        KusResult.Success(transformConversation(service.getConversation(conversationId)).also { addOrReplace(it) })
    } catch (e: Exception) {
        KusResult.Error(e)
    }

    suspend fun fetchConversations(): KusResult<List<KusConversation>> = try {
        service.getConversations().data.forEach { addOrReplace(transformConversation(it)) }
        KusResult.Success(all)
    } catch (e: Exception) {
        KusResult.Error(e)
    }

    fun incrementUnreadCountInMap(conversationId: String): Int = unreadCounts.merge(conversationId, 1, Int::plus)!!

    fun resetUnreadCount(conversationId: String) {
        unreadCounts.remove(conversationId)
        conversations[conversationId]?.unreadMessageCount = 0
    }

    suspend fun addOrReplace(conversation: KusConversation) {
        val known = conversations.put(conversation.id, conversation)
        if (conversation.unreadMessageCount > 0) unreadCounts[conversation.id] = conversation.unreadMessageCount
        if (known == null) onConversation(conversation)
    }

    /** Carries over what only this device knows (unread count, preview, users) into a newer copy. */
    fun transformConversation(conversation: KusConversation): KusConversation {
        val known = conversations[conversation.id] ?: return conversation
        return conversation.copy(
            unreadMessageCount = unreadCounts[conversation.id] ?: conversation.unreadMessageCount,
            lastMessageAt = conversation.lastMessageAt ?: known.lastMessageAt,
            users = conversation.users ?: known.users,
        ).also { it.preview = known.preview }
    }

    fun markConversationDeleted(conversation: KusConversation) {
        conversation.deleted = true
        conversations[conversation.id] = conversation
        unreadCounts.remove(conversation.id)
    }

    fun markConversationEnded(conversation: KusConversation) {
        conversations[conversation.id] = if (conversation.status == KusConversationStatus.DONE) conversation
        else conversation.copy(status = KusConversationStatus.DONE).also { it.preview = conversation.preview }
    }

    suspend fun reopenConversation(conversationId: String): KusResult<KusConversation> {
        conversations.remove(conversationId)
        return fetchConversation(conversationId)
    }

    fun clear() {
        conversations.clear()
        unreadCounts.clear()
    }
}
