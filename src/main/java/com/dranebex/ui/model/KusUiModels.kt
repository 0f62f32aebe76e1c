package com.dranebex.ui.model

import android.net.Uri
import androidx.lifecycle.Observer
import com.dranebex.core.models.chat.KusChatAttachment
import com.dranebex.core.models.chat.KusChatMessage
import com.dranebex.core.models.chat.KusChatMessageDirection
import com.dranebex.core.models.chat.KusConversation
import com.dranebex.core.models.chat.KusConversationPreview
import com.dranebex.core.models.chat.KusKObjectAction
import com.dranebex.core.models.chat.KusMLLChild
import com.dranebex.core.models.chat.KusMessageAction
import com.dranebex.core.models.chat.KusMessageTemplate
import com.dranebex.core.models.chat.KusMessageTemplateType
import com.dranebex.core.models.chat.KusSatisfaction
import com.dranebex.core.models.chat.KusSatisfactionAnswer
import com.dranebex.core.models.chat.KusSatisfactionQuestion
import com.dranebex.core.models.chat.KusUploadAttachment
import com.dranebex.core.models.chat.KusUser
import com.dranebex.core.models.kb.KusKbArticle
import java.io.File

/** A value handed out once to whoever handles it; [peekContent] reads it without handling it. */
open class KusEvent<out T>(private val content: T) {
    var hasBeenHandled = false
        private set

    fun getContentIfNotHandled(): T? = if (hasBeenHandled) null else content.also { hasBeenHandled = true }

    fun peekContent(): T = content
}

/** Calls [onEventUnhandledContent] with each event's content the first time it is observed. */
class KusEventObserver<T>(private val onEventUnhandledContent: (T) -> Unit) : Observer<KusEvent<T>> {
    override fun onChanged(value: KusEvent<T>) {
        value.getContentIfNotHandled()?.let(onEventUnhandledContent)
    }
}

/** Attributes a host gives a new conversation. */
data class KusDescribeAttributes(val custom: Map<String, Any>? = null)

enum class KusUiChatMessageType { TEXT, ATTACHMENT }

enum class KusUIChatMessageState { SENT, FAILED }

enum class KusUIChatMessageError { OFFLINE, RETRY, AUTH_ERROR, OTHER_ERROR }

enum class KusUIEventType { NEW_MESSAGES }

/** The actions a customer may pick in reply to the latest template message. */
data class KusQuickReply(
    val type: KusMessageTemplateType,
    val actions: List<KusMessageAction>? = null,
    val listActions: List<KusKObjectAction>? = null,
    val articles: List<KusKbArticle>? = null,
    val mllChildren: List<KusMLLChild>? = null,
)

/** One piece of a chat message as shown: its text, one image link, or one attachment. */
data class KusSplitChatMessage(
    val id: String,
    val createdAt: Long,
    val direction: KusChatMessageDirection,
    val type: KusUiChatMessageType,
    val body: String?,
    val imageLink: String? = null,
    val attachment: KusChatAttachment? = null,
    val sentByUser: KusUser? = null,
    val template: KusMessageTemplate? = null,
    val timetoken: Long? = null,
)

fun KusChatMessage.asSplitMessage(
    modifiedId: String,
    body: String?,
    imageLink: String? = null,
    sentByUser: KusUser? = this.sentByUser,
    attachment: KusChatAttachment? = null,
) = KusSplitChatMessage(
    id = modifiedId,
    createdAt = createdAt,
    direction = direction,
    type = if (attachment != null) KusUiChatMessageType.ATTACHMENT else KusUiChatMessageType.TEXT,
    body = body,
    imageLink = imageLink,
    attachment = attachment,
    sentByUser = sentByUser,
    template = template,
    timetoken = pubnubTimetoken,
)

/** The id of the chat message a piece came from ("<id>_<n>" for text, "<id>:<n>" for attachments). */
fun KusSplitChatMessage.splitMessageIDtoChatMessageID(): String = id.substringBeforeLast('_').substringBeforeLast(':')

/** A row of the chat: the customer's message, another's message, or an event marker. */
sealed class KusUIChatMessage {
    abstract val id: String

    data class SelfChatMessage(
        override val id: String,
        val message: String?,
        val createdAt: Long = System.currentTimeMillis(),
        val type: KusUiChatMessageType = KusUiChatMessageType.TEXT,
        val attachment: KusChatAttachment? = null,
        val state: KusUIChatMessageState = KusUIChatMessageState.SENT,
        val imageLink: String? = null,
        val showDate: Boolean = false,
    ) : KusUIChatMessage()

    data class OtherChatMessage(
        override val id: String,
        val message: String?,
        val createdAt: Long,
        val user: KusUser? = null,
        val type: KusUiChatMessageType = KusUiChatMessageType.TEXT,
        val attachment: KusChatAttachment? = null,
        val imageLink: String? = null,
        val showDate: Boolean = false,
        val showAvatar: Boolean = false,
    ) : KusUIChatMessage()

    data class KusChatEvent(override val id: String, val type: KusUIEventType) : KusUIChatMessage()
}

fun KusSplitChatMessage.asUIModel(showDate: Boolean, showAvatar: Boolean): KusUIChatMessage =
    if (direction == KusChatMessageDirection.CUSTOMER) {
        KusUIChatMessage.SelfChatMessage(id, body, createdAt, type, attachment, imageLink = imageLink, showDate = showDate)
    } else {
        KusUIChatMessage.OtherChatMessage(id, body, createdAt, sentByUser, type, attachment, imageLink, showDate, showAvatar)
    }

/** A satisfaction form as the chat shows it. */
data class KusUIChatSatisfaction(
    val id: String,
    val introduction: String?,
    val rating: Int?,
    val hasFollowupQuestion: Boolean,
    val user: KusUser?,
    val satisfaction: KusSatisfaction,
)

fun KusSatisfaction.asUIModel(user: KusUser?) = KusUIChatSatisfaction(
    id = id,
    introduction = form?.introduction,
    rating = response?.rating,
    hasFollowupQuestion = !form?.questions.isNullOrEmpty(),
    user = user,
    satisfaction = this,
)

/** A follow-up question of the satisfaction form, with what the customer answered so far. */
sealed class KusUICsatQuestionTemplate {
    abstract val id: String
    abstract val prompt: String?
    abstract val isRequired: Boolean

    /** True while the question still needs an answer. */
    abstract fun isMandatory(): Boolean

    abstract fun convertToAnswer(): KusSatisfactionAnswer
}

data class KusUICsatTextTemplate(
    override val id: String,
    override val prompt: String?,
    override val isRequired: Boolean,
    val value: String? = null,
) : KusUICsatQuestionTemplate() {
    override fun isMandatory() = isRequired && value.isNullOrBlank()
    override fun convertToAnswer() = KusSatisfactionAnswer(id, answer = value)
}

data class KusUICsatRadioTemplate(
    override val id: String,
    override val prompt: String?,
    override val isRequired: Boolean,
    val options: List<com.dranebex.core.models.chat.KusSatisfactionOption>,
    val value: String? = null,
    val text: String? = null,
) : KusUICsatQuestionTemplate() {
    override fun isMandatory() = isRequired && value == null
    override fun convertToAnswer() = KusSatisfactionAnswer(id, answer = value)
}

data class KusUICsatCheckboxTemplate(
    override val id: String,
    override val prompt: String?,
    override val isRequired: Boolean,
    val options: List<com.dranebex.core.models.chat.KusSatisfactionOption>,
    val selections: List<String>? = null,
    val selectionsRaw: List<String>? = null,
) : KusUICsatQuestionTemplate() {
    override fun isMandatory() = isRequired && selections.isNullOrEmpty()
    override fun convertToAnswer() = KusSatisfactionAnswer(id, answers = selections)
}

fun KusSatisfactionQuestion.asUIModel(answer: KusSatisfactionAnswer?): KusUICsatQuestionTemplate? = when (type) {
    "text" -> KusUICsatTextTemplate(id, prompt, required, answer?.answer)
    "radio" -> KusUICsatRadioTemplate(id, prompt, required, options.orEmpty(), answer?.answer,
        options?.firstOrNull { it.value == answer?.answer }?.displayName)
    "checkbox" -> KusUICsatCheckboxTemplate(id, prompt, required, options.orEmpty(), answer?.answers,
        answer?.answers?.mapNotNull { value -> options?.firstOrNull { it.value == value }?.displayName })
    else -> null
}

/** A file the customer picked, shown as a thumbnail before sending. */
sealed class KusThumbnailFile {
    abstract val uri: Uri
    abstract val file: File
    abstract val name: String
    abstract val mimeType: String
    abstract val fileSize: Long

    data class Image(
        override val uri: Uri,
        override val file: File,
        override val name: String,
        override val mimeType: String,
        override val fileSize: Long,
    ) : KusThumbnailFile()

    data class Document(
        override val uri: Uri,
        override val file: File,
        override val name: String,
        override val mimeType: String,
        override val fileSize: Long,
    ) : KusThumbnailFile()
}

/** A picked file as an attachment of a message still to send. */
class KusLocalAttachment(val thumbnail: KusThumbnailFile) :
    KusChatAttachment(thumbnail.uri.toString(), thumbnail.name, thumbnail.mimeType, thumbnail.fileSize)

fun KusThumbnailFile.asChatAttachment(): KusChatAttachment = KusLocalAttachment(this)

/** The file to upload for an attachment of a message still to send; null for one already sent. */
fun KusChatAttachment.asNetworkModel(): KusUploadAttachment? = (this as? KusLocalAttachment)?.thumbnail?.let {
    KusUploadAttachment(it.file, it.name, it.mimeType, it.fileSize)
}

/** A conversation as the chat history lists it. */
data class KusUIConversation(
    val id: String,
    val preview: String?,
    val lastMessageAt: Long?,
    val unreadCount: Int,
    val user: KusUser?,
    val closed: Boolean,
)

fun KusConversation.toUIConversation(user: KusUser?) = KusUIConversation(
    id = id,
    preview = when (val preview = preview) {
        is com.dranebex.core.models.chat.TextPreview -> preview.text
        is com.dranebex.core.models.chat.AttachmentPreview -> "\uD83D\uDCCE"
        null -> lastMessagePreview
    },
    lastMessageAt = lastMessageAt,
    unreadCount = unreadMessageCount,
    user = user,
    closed = isConversationClosed,
)

/** A knowledge-base article with the address of its page. */
data class KusUIKbArticle(
    val id: String,
    val title: String?,
    val lang: String?,
    val slug: String?,
    val hash: String?,
    val body: String?,
    val articleUrl: String,
)

fun KusKbArticle.asUIModel(articleUrl: String) = KusUIKbArticle(id, title, lang, slug, hash, body, articleUrl)
