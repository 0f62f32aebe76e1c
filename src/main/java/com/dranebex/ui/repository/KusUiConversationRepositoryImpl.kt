/*
 * Keeps the customer's conversation list in one LiveData that starts as an empty success, and
 * changes it in place as chat events arrive. Field updates find the conversation by id, change
 * that same object and post the list again, so observers get a new emission of the same instances;
 * an id that isn't held is ignored. New or merged conversations go through the addOrReplace
 * extension on the main dispatcher. fetchConversations replaces the whole list with what the
 * provider returns, and posts Loading first when refreshing or when nothing is held yet.
 */
package com.dranebex.ui.repository

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.dranebex.core.models.KusResult
import com.dranebex.core.models.chat.KusChatMessage
import com.dranebex.core.models.chat.KusConversation
import com.dranebex.core.models.chat.KusConversationPreview
import com.dranebex.core.models.chat.KusKbLastDeflectionData
import com.dranebex.core.models.chat.KusMessageAction
import com.dranebex.core.models.chat.KusUploadAttachment
import com.dranebex.core.models.chat.KusUser
import com.dranebex.core.providers.KusChatProvider
import com.dranebex.ui.utils.extensions.addOrReplace

/** The customer's conversations as the chat history shows them, kept up to date by chat events. */
internal class KusUiConversationRepositoryImpl(private val chatProvider: KusChatProvider) : KusUiConversationRepository {
    /**
     * Starts as a success with an empty list, not Loading, so the first fetch still posts Loading
     * because current is empty.
     */
    private val conversations = MutableLiveData<KusResult<List<KusConversation>>>(KusResult.Success(emptyList()))

    /**
     * The held list, or an empty one whenever dataOrNull yields no list, as while Loading or after
     * an Error.
     */
    private val current: List<KusConversation> get() = conversations.value?.dataOrNull.orEmpty()

    /**
     * Changes the first conversation with this id and reposts the current list, returning that
     * conversation; if the id is absent nothing is changed or posted and null comes back. The
     * change lands at once on the object observers already hold, before the post is dispatched.
     */
    private fun update(conversationId: String, change: (KusConversation) -> Unit): KusConversation? =
        current.firstOrNull { it.id == conversationId }?.also {
            change(it)
            conversations.postValue(KusResult.Success(current))
        }

    override fun observeConversations(): LiveData<KusResult<List<KusConversation>>> = conversations

    override suspend fun addOrReplace(conversation: KusConversation) {
        // Runs the extension on the main dispatcher whatever thread the caller is on.
        kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.Main) { conversations.addOrReplace(conversation) }
    }

    override suspend fun updatePreview(conversationId: String, preview: KusConversationPreview) {
        update(conversationId) { it.preview = preview }
    }

    override suspend fun updateUnreadCount(conversationId: String, unreadCount: Int) {
        update(conversationId) { it.unreadMessageCount = unreadCount }
    }

    override suspend fun updateLastMessageAt(conversationId: String, lastMessageAt: Long) {
        update(conversationId) { it.lastMessageAt = lastMessageAt }
    }

    /**
     * A held conversation gets the agent added to its user set, which is created when null, and is
     * returned. Otherwise the provider's fetched result, success or error, is returned but not
     * added to the list.
     */
    override suspend fun addAgent(conversationId: String, agent: KusUser): KusResult<KusConversation> =
        update(conversationId) { it.users = (it.users ?: mutableSetOf()).apply { add(agent) } }
            ?.let { KusResult.Success(it) }
            ?: chatProvider.getConversation(conversationId)

    /**
     * Writes both sides back, so the list shows the new state of the source and of the target.
     */
    override suspend fun onConversationMerged(source: KusConversation, target: KusConversation) {
        addOrReplace(source)
        addOrReplace(target)
    }

    override suspend fun createConversation(
        title: String,
        messages: List<String>,
        attachments: List<KusUploadAttachment>,
        messageAction: KusMessageAction?,
        lastDeflectionData: KusKbLastDeflectionData?,
        attributes: Map<String, Any>?,
    ): KusResult<Pair<KusConversation, List<KusChatMessage>>> {
        // On success the new conversation enters the list before its messages are fetched, so the
        // caller gets the conversation together with what was sent in it.
        return when (val created = chatProvider.createConversation(title, messages, attachments, messageAction)) {
            is KusResult.Success -> {
                addOrReplace(created.data)
                // A failed message fetch gives an empty list rather than an error, and only
                // KusChatMessage items are kept.
                val sent = chatProvider.fetchChatMessages(conversationId = created.data.id).dataOrNull
                    .orEmpty().filterIsInstance<KusChatMessage>()
                KusResult.Success(created.data to sent)
            }
            is KusResult.Error -> KusResult.Error(created.exception)
            else -> KusResult.Loading
        }
    }

    override suspend fun fetchConversations(isRefreshing: Boolean) {
        // Loading is posted only for a refresh or an empty list, so a background fetch keeps the
        // old list on screen. postValue keeps only the last pending value, so this Loading is seen
        // only if the fetch outlasts the next main-thread dispatch.
        if (isRefreshing || current.isEmpty()) conversations.postValue(KusResult.Loading)
        conversations.postValue(chatProvider.getConversations())
    }

    override fun clear() {
        // Resets to the initial empty success, not to Loading.
        conversations.postValue(KusResult.Success(emptyList()))
    }
}
