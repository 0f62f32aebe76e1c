/*
 * Builds the pending self messages for one send: at most one text message from the trimmed input,
 * then one message per attachment, all in the given state.
 */
package com.dranebex.ui.ui.chat

import com.dranebex.core.models.chat.KusChatAttachment
import com.dranebex.ui.model.KusUIChatMessage
import com.dranebex.ui.model.KusUIChatMessageState

internal class KusChatViewModelLocalMessagesConverter(
    private val message: String?,
    private val model: KusChatViewModel,
    private val state: KusUIChatMessageState,
    private val attachments: List<KusChatAttachment>?,
) {

    @Suppress("ComplexRedundantLet")
    suspend operator fun invoke(
    ): List<KusUIChatMessage.SelfChatMessage> {
        val kusPendingMessages = mutableListOf<KusUIChatMessage.SelfChatMessage>()
        // Null or whitespace-only text adds no text message, so a send with only attachments
        // yields just attachment messages.
        if (!message?.trim().isNullOrBlank()) {
            kusPendingMessages.add(
                model.createSelfChatMessage(
                    state = state,
                    message = message?.trim(),
                    attachment = null,
                ),
            )
        }
        // A null or empty attachment list adds nothing; with blank text as well, the result is
        // empty.
        attachments?.forEach { attachment ->
            kusPendingMessages.add(
                model.createSelfChatMessage(
                    state = state,
                    message = null,
                    attachment = attachment,
                ),
            )
        }
        return kusPendingMessages
    }
}
