/*
 * Defines the chat data model: conversations, messages with attachments and templates,
 * satisfaction surveys, typing indicators, and the bodies posted to the server. Messages build
 * attachment URLs from DranebexCore.baseUrl(). KusServiceLocator picks the KusMessageTemplate
 * subtype by KusMessageTemplateType names. Data classes compare every field, but attachments
 * compare only by id. The satisfaction and MLL tree types are Serializable.
 */
package com.dranebex.core.models.chat

import com.dranebex.core.DranebexCore
import java.io.File
import java.io.Serializable

/** Which assistant answers a new conversation. */
sealed class KusActiveAssistant {
    object Default : KusActiveAssistant()
    data class WithId(val assistantId: String) : KusActiveAssistant()
}

data class KusAssistant(val id: String, val name: String? = null)

/**
 * value holds the wire string, for example SHARED_CONVERSATION maps to "shared-conversation".
 */
enum class KusChannelType(val value: String) {
    CONVERSATION("conversation"),
    SHARED_CONVERSATION("shared-conversation"),
}

enum class KusChatMessageDirection { AGENT, CUSTOMER }

/** A file attached to a message. */
open class KusChatAttachment(
    val id: String,
    val name: String? = null,
    val contentType: String? = null,
    val contentLength: Long? = null,
) {
    /**
     * Equality and hash use only id. Two attachments with the same id but different names or sizes
     * are equal, and a KusChatAttachmentMeta equals a plain attachment with the same id, so a set
     * keeps only one of them.
     */
    override fun equals(other: Any?): Boolean = other is KusChatAttachment && other.id == id
    override fun hashCode(): Int = id.hashCode()
}

/** An attachment the server has made room for, with where and how to upload its file. */
class KusChatAttachmentMeta(
    id: String,
    name: String? = null,
    contentType: String? = null,
    contentLength: Long? = null,
    val uploadMetaInfo: UploadMetaInfo,
) : KusChatAttachment(id, name, contentType, contentLength) {
    data class UploadMetaInfo(val uploadLink: String, val uploadLinkUpload: UploadLinkUpload)
    data class UploadLinkUpload(val fields: Map<String, String>)
}

/** A file the customer picked, to upload. */
data class KusUploadAttachment(val file: File, val name: String, val contentType: String, val contentLength: Long)

data class KusUser(
    val id: String? = null,
    val displayName: String? = null,
    val avatarUrl: String? = null,
)

/**
 * A data class, so two copies that differ only in pubnubTimetoken are not equal. direction falls
 * back to CUSTOMER when the payload omits it.
 */
data class KusChatMessage(
    val id: String,
    val createdAt: Long,
    val conversationId: String? = null,
    val body: String? = null,
    val direction: KusChatMessageDirection = KusChatMessageDirection.CUSTOMER,
    val directionType: String? = null,
    val isSelf: Boolean = false,
    val pubnubTimetoken: Long? = null,
    val creator: KusUser? = null,
    val sentByUser: KusUser? = null,
    val attachments: List<KusChatAttachment>? = null,
    val template: KusMessageTemplate? = null,
    val imageUrls: List<String>? = null,
    val fileUrls: List<String>? = null,
) {
    /**
     * When images is true, keeps attachments whose contentType starts with image/; otherwise keeps
     * the rest. A null contentType counts as not an image, so it lands in the file list. Each URL
     * is baseUrl + /c/v1/chat/conversations/c1/messages/m1/attachments/a1 for conversation c1,
     * message m1 and attachment a1, and it is rebuilt on every call from the current base URL.
     */
    private fun attachmentUrls(conversationId: String, images: Boolean): List<String> =
        attachments.orEmpty()
            .filter { (it.contentType?.startsWith("image/") == true) == images }
            .map { "${DranebexCore.baseUrl()}/c/v1/chat/conversations/$conversationId/messages/$id/attachments/${it.id}" }

    /**
     * Takes the conversation id as an argument, so it also works when the conversationId field is
     * null. Its result is independent of the imageUrls property, which holds whatever was decoded.
     */
    fun getImageUrls(conversationId: String): List<String> = attachmentUrls(conversationId, true)

    fun getFileAttachmentUrls(conversationId: String): List<String> = attachmentUrls(conversationId, false)
}

data class KusChatMessageNetworkPostBody(
    val conversationId: String,
    val message: String,
    val payload: String,
    val lastDeflectionData: KusKbLastDeflectionData?,
    val attachmentIds: List<String>,
)

data class KusChannel(val type: String, val name: String?)
data class KusChannelData(val channels: List<KusChannel>?)
data class KusChannelInfo(val data: KusChannelData)

enum class KusConversationStatus { IN_PROGRESS, DONE }

data class KusConversation(
    val id: String,
    val createdAt: String,
    val channelInfo: KusChannelInfo,
    val status: KusConversationStatus? = null,
    var unreadMessageCount: Int = 0,
    var lastMessageAt: Long? = null,
    var lastOutboundAt: Long? = null,
    @Transient var preview: KusConversationPreview? = null,
    var users: MutableSet<KusUser>? = null,
    var deleted: Boolean = false,
    var mergedTo: String? = null,
    val satisfaction: KusSatisfaction? = null,
    val isDraftConversation: Boolean = false,
    val lastMessagePreview: String? = null,
    val lastMessage: KusLastMessage? = null,
) {
    /**
     * Only DONE counts as closed; a null status reads as open.
     */
    val isConversationClosed: Boolean get() = status == KusConversationStatus.DONE
    /**
     * isConversationDeleted and isDeleted both return the same deleted flag.
     */
    val isConversationDeleted: Boolean get() = deleted
    val isDeleted: Boolean get() = deleted
}

data class KusLastMessageBody(val lastReplyFrom: String? = null)
data class KusHistoryItem(val body: KusLastMessageBody? = null)
/** The conversation's last message as the server summarises it. */
data class KusLastMessage(val historyItem: KusHistoryItem? = null)

/** What a conversation list shows of a conversation's last message. */
sealed class KusConversationPreview

data class TextPreview(val text: String) : KusConversationPreview()

data class AttachmentPreview(val direction: KusChatMessageDirection) : KusConversationPreview()

data class KusMessageAction(val displayText: String, val value: String)

data class KusKObjectAction(val titleText: String, val detailsText: String? = null, val value: String)

/**
 * The constant names double as the templateType labels in JSON, so renaming one changes which
 * payloads KusServiceLocator can decode.
 */
enum class KusMessageTemplateType { QUICK_REPLY, DEFLECTION, MLL, LIST }

/** A message template: the message body and the actions a customer may pick. */
sealed class KusMessageTemplate {
    /**
     * Each subtype adds its own kind of actions: plain actions, list items with details,
     * deflection actions with articles, or an MLL tree.
     */
    abstract val messageBody: String?
}

data class KusQuickReplyMessageTemplate(override val messageBody: String?, val actions: List<KusMessageAction>) : KusMessageTemplate()

data class KusListMessageTemplate(override val messageBody: String?, val actions: List<KusKObjectAction>) : KusMessageTemplate()

data class KusKbDeflectMessageTemplate(
    override val messageBody: String?,
    val actions: List<KusMessageAction>,
    val articles: List<com.dranebex.core.models.kb.KusKbArticle>,
) : KusMessageTemplate()

data class KusMLLMessageTemplate(override val messageBody: String?, val actions: KusMLLActions) : KusMessageTemplate()

data class KusMLLActions(val tree: KusMLLChild)

/**
 * Recursive: each child is itself a node, so only the data limits the depth.
 */
data class KusMLLChild(val id: String, val displayName: String, val children: List<KusMLLChild>? = null) : Serializable

data class KusMllSelection(val fullPath: String, val displayName: String) : Serializable

data class KusKbLastDeflectionData(val articles: List<KusKbLastDeflectionArticleVisitedData>)

data class KusKbLastDeflectionArticleVisitedData(
    val visited: Int,
    val articleId: String,
    val articleRawId: String,
    val articleLangCode: String?,
    val articleTitle: String?,
    val articleSlug: String,
)

data class KusSatisfactionOption(val value: String, val displayName: String) : Serializable
data class KusSatisfactionQuestion(
    val id: String,
    val prompt: String? = null,
    val type: String? = null,
    val required: Boolean = false,
    val options: List<KusSatisfactionOption>? = null,
) : Serializable
data class KusSatisfactionForm(val introduction: String? = null, val questions: List<KusSatisfactionQuestion>? = null) : Serializable
data class KusSatisfactionAnswer(val id: String, val answer: String? = null, val answers: List<String>? = null) : Serializable
data class KusSatisfactionResponse(val rating: Int? = null, val answers: List<KusSatisfactionAnswer>? = null) : Serializable

/**
 * timetoken is 0 when the payload lacks one. The PubNub helpers put in the envelope's timetoken
 * when it has one.
 */
data class KusSatisfaction(
    val id: String,
    val conversationId: String? = null,
    val timetoken: Long = 0,
    val form: KusSatisfactionForm? = null,
    val response: KusSatisfactionResponse? = null,
) : Serializable

data class KusSatisfactionNetworkPostBody(
    val answers: List<KusSatisfactionAnswer>? = null,
    val rating: Int? = null,
)

enum class KusTypingStatus { USER_TYPING_STARTED, USER_TYPING_ENDED, CUST_TYPING_STARTED, CUST_TYPING_ENDED }

data class KusTypingIndicator(
    val conversationId: String,
    val userId: String,
    val user: KusUser?,
    val status: KusTypingStatus,
)
