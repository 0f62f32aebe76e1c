/*
 * Draws the chat screen's rows: own and other messages sharing one message layout, list markers,
 * the typing line, the rating question, and text rows for quick replies and list entries. Both
 * message kinds go through showContent, which uses the self flag to pick the side, bubble and text
 * colour, then chooses between text, image and attachment. Each item view pairs a model class with
 * a feedItemType (301 to 307 here) and matches rows for the diff by id, or by user id for typing.
 * Equality of the models decides whether a matched row is redrawn.
 */
package com.dranebex.ui.ui.chat.itemview

import android.text.format.DateUtils
import android.view.Gravity
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.dranebex.core.models.chat.KusKObjectAction
import com.dranebex.core.models.chat.KusMLLChild
import com.dranebex.core.models.chat.KusMessageAction
import com.dranebex.core.models.chat.KusTypingIndicator
import com.dranebex.core.models.chat.KusTypingStatus
import com.dranebex.ui.R
import com.dranebex.ui.adapters.KusItemView
import com.dranebex.ui.adapters.KusTextRowItemView
import com.dranebex.ui.databinding.KusItemChatEventBinding
import com.dranebex.ui.databinding.KusItemChatMessageBinding
import com.dranebex.ui.databinding.KusItemCsatRatingBinding
import com.dranebex.ui.model.KusUIChatMessage
import com.dranebex.ui.model.KusUIChatMessageState
import com.dranebex.ui.model.KusUIChatSatisfaction
import com.dranebex.ui.model.KusUIEventType
import com.dranebex.ui.utils.extensions.remove
import com.dranebex.ui.utils.extensions.show

/**
 * Used by both message item views, which bind different models to the same layout.
 */
internal class KusChatMessageViewHolder(val binding: KusItemChatMessageBinding) : RecyclerView.ViewHolder(binding.root)

/** Puts the row on its side with its bubble and text colour, then shows the text, image or attachment. */
private fun KusItemChatMessageBinding.showContent(
    self: Boolean, message: String?, imageLink: String?, attachmentName: String?,
) {
    /**
     * Own messages sit on the end side and others on the start side, which is right and left in a
     * left-to-right layout.
     */
    root.gravity = if (self) Gravity.END else Gravity.START
    bubble.setBackgroundResource(if (self) R.drawable.kus_bubble_self else R.drawable.kus_bubble_other)
    val textColor = ContextCompat.getColor(root.context, if (self) R.color.kus_on_primary else R.color.kus_text)
    this.message.setTextColor(textColor)
    attachment.setTextColor(textColor)
    /**
     * An image hides the text even when there is text; for example, a message "hi" with an image
     * link shows only the image. An attachment line can appear with either.
     */
    if (message.isNullOrEmpty() || imageLink != null) this.message.remove() else this.message.show()
    /**
     * The text is set even while hidden, so a recycled row never keeps an earlier message.
     */
    this.message.text = message
    if (imageLink != null) image.show() else image.remove()
    /**
     * The link is given to the image view only as its content description; no picture is loaded
     * here.
     */
    image.contentDescription = imageLink
    if (attachmentName != null) attachment.show() else attachment.remove()
    /**
     * The attachment name gets a fixed symbol and a space in front; a null name clears the text.
     */
    attachment.text = attachmentName?.let { "\uD83D\uDCCE $it" }
}

private fun inflateMessage(parent: ViewGroup) =
    KusChatMessageViewHolder(KusItemChatMessageBinding.inflate(LayoutInflater.from(parent.context), parent, false))

/** The customer's own message, on the right; a failed one offers a retry. */
internal class KusSelfChatMessageItemView(private val onRetry: (KusUIChatMessage.SelfChatMessage) -> Unit) :
    KusItemView<KusUIChatMessage.SelfChatMessage, KusChatMessageViewHolder>(KusUIChatMessage.SelfChatMessage::class.java) {
    override val feedItemType = 301

    override fun bindViewHolder(model: KusUIChatMessage.SelfChatMessage, viewHolder: KusChatMessageViewHolder) = with(viewHolder.binding) {
        // The sender name is always hidden on the customer's own messages.
        sender.remove()
        showContent(true, model.message, model.imageLink, model.attachment?.name)
        val failed = model.state == KusUIChatMessageState.FAILED
        // A failed message always shows the meta line, with the retry text instead of the time,
        // whether or not showDate is set.
        if (failed || model.showDate) meta.show() else meta.remove()
        meta.text = if (failed) root.context.getString(R.string.kus_failed_tap_to_retry)
        else DateUtils.getRelativeTimeSpanString(model.createdAt)
        // Only a failed row is clickable. The listener is cleared otherwise, so a recycled row
        // doesn't keep another message's retry.
        root.setOnClickListener(if (failed) { _ -> onRetry(model) } else null)
    }

    override fun createViewHolder(parent: ViewGroup) = inflateMessage(parent)
    override fun areItemsTheSame(oldItem: KusUIChatMessage.SelfChatMessage, newItem: KusUIChatMessage.SelfChatMessage) = oldItem.id == newItem.id
    override fun areContentsTheSame(oldItem: KusUIChatMessage.SelfChatMessage, newItem: KusUIChatMessage.SelfChatMessage) = oldItem == newItem
}

/** An agent's (or the assistant's) message, on the left with the sender's name. */
internal class KusOtherChatMessageItemView :
    KusItemView<KusUIChatMessage.OtherChatMessage, KusChatMessageViewHolder>(KusUIChatMessage.OtherChatMessage::class.java) {
    override val feedItemType = 302

    override fun bindViewHolder(model: KusUIChatMessage.OtherChatMessage, viewHolder: KusChatMessageViewHolder) = with(viewHolder.binding) {
        sender.text = model.user?.displayName
        // The name shows only when showAvatar is set and the user has a display name.
        if (model.showAvatar && model.user?.displayName != null) sender.show() else sender.remove()
        showContent(false, model.message, model.imageLink, model.attachment?.name)
        if (model.showDate) meta.show() else meta.remove()
        // The time is relative to the moment of binding, for example "5 minutes ago", and doesn't
        // change until the row is bound again.
        meta.text = DateUtils.getRelativeTimeSpanString(model.createdAt)
    }

    override fun createViewHolder(parent: ViewGroup) = inflateMessage(parent)
    override fun areItemsTheSame(oldItem: KusUIChatMessage.OtherChatMessage, newItem: KusUIChatMessage.OtherChatMessage) = oldItem.id == newItem.id
    override fun areContentsTheSame(oldItem: KusUIChatMessage.OtherChatMessage, newItem: KusUIChatMessage.OtherChatMessage) = oldItem == newItem
}

internal class KusChatEventViewHolder(val binding: KusItemChatEventBinding) : RecyclerView.ViewHolder(binding.root)

/** A marker in the list, such as where the new messages start. */
internal class KusChatEventItemView : KusItemView<KusUIChatMessage.KusChatEvent, KusChatEventViewHolder>(KusUIChatMessage.KusChatEvent::class.java) {
    override val feedItemType = 303

    override fun bindViewHolder(model: KusUIChatMessage.KusChatEvent, viewHolder: KusChatEventViewHolder) {
        // The when is used as a value, so it must cover every KusUIEventType; a new type needs a
        // branch here.
        viewHolder.binding.text.setText(
            when (model.type) {
                KusUIEventType.NEW_MESSAGES -> R.string.kus_new_messages
            }
        )
    }

    override fun createViewHolder(parent: ViewGroup) =
        KusChatEventViewHolder(KusItemChatEventBinding.inflate(LayoutInflater.from(parent.context), parent, false))
    override fun areItemsTheSame(oldItem: KusUIChatMessage.KusChatEvent, newItem: KusUIChatMessage.KusChatEvent) = oldItem.id == newItem.id
    override fun areContentsTheSame(oldItem: KusUIChatMessage.KusChatEvent, newItem: KusUIChatMessage.KusChatEvent) = oldItem == newItem
}

/** "<agent> typing…" while an agent types. */
internal class KusTypingItemView : KusItemView<KusTypingIndicator, KusChatEventViewHolder>(KusTypingIndicator::class.java) {
    override val feedItemType = 304

    override fun bindViewHolder(model: KusTypingIndicator, viewHolder: KusChatEventViewHolder) {
        val context = viewHolder.binding.root.context
        // The name and the typing text are joined with a space; with no name, only the typing text
        // shows.
        viewHolder.binding.text.text = listOfNotNull(model.user?.displayName, context.getString(R.string.kus_typing)).joinToString(" ")
    }

    override fun createViewHolder(parent: ViewGroup) =
        KusChatEventViewHolder(KusItemChatEventBinding.inflate(LayoutInflater.from(parent.context), parent, false))
    /**
     * Matched by user, so each typing agent keeps its own row.
     */
    override fun areItemsTheSame(oldItem: KusTypingIndicator, newItem: KusTypingIndicator) = oldItem.userId == newItem.userId
    override fun areContentsTheSame(oldItem: KusTypingIndicator, newItem: KusTypingIndicator) = oldItem == newItem
}

internal class KusCsatRatingViewHolder(val binding: KusItemCsatRatingBinding) : RecyclerView.ViewHolder(binding.root)

/** The satisfaction question: a rating from 1 to 5, or the thanks once rated. */
internal class KusCsatRatingItemView(private val onRate: (Int, KusUIChatSatisfaction) -> Unit) :
    KusItemView<KusUIChatSatisfaction, KusCsatRatingViewHolder>(KusUIChatSatisfaction::class.java) {
    override val feedItemType = 305

    override fun bindViewHolder(model: KusUIChatSatisfaction, viewHolder: KusCsatRatingViewHolder) = with(viewHolder.binding) {
        // The form's introduction when present, otherwise the default prompt.
        prompt.text = model.introduction ?: root.context.getString(R.string.kus_rate_prompt)
        // Button index 0 to 4 maps to ratings 1 to 5, so rate3 sends 3.
        val buttons = listOf(rate1, rate2, rate3, rate4, rate5)
        buttons.forEachIndexed { index, button ->
            button.isEnabled = model.rating == null
            button.setOnClickListener { onRate(index + 1, model) }
        }
        if (model.rating != null) rated.show() else rated.remove()
    }

    override fun createViewHolder(parent: ViewGroup) =
        KusCsatRatingViewHolder(KusItemCsatRatingBinding.inflate(LayoutInflater.from(parent.context), parent, false))
    override fun areItemsTheSame(oldItem: KusUIChatSatisfaction, newItem: KusUIChatSatisfaction) = oldItem.id == newItem.id
    override fun areContentsTheSame(oldItem: KusUIChatSatisfaction, newItem: KusUIChatSatisfaction) = oldItem == newItem
}

/** A quick reply or a deflection follow-up. */
internal class KusMessageActionItemView(override val onClick: (KusMessageAction) -> Unit) :
    KusTextRowItemView<KusMessageAction>(KusMessageAction::class.java, 306) {
    /**
     * The row shows the display text, and a click passes the whole action to onClick.
     */
    override fun title(model: KusMessageAction) = model.displayText
}

/** An entry of a list template. */
internal class KusKObjectActionItemView(override val onClick: (KusKObjectAction) -> Unit) :
    KusTextRowItemView<KusKObjectAction>(KusKObjectAction::class.java, 307) {
    /**
     * The title text and the details text fill the row's two lines.
     */
    override fun title(model: KusKObjectAction) = model.titleText
    override fun subtitle(model: KusKObjectAction) = model.detailsText
}
