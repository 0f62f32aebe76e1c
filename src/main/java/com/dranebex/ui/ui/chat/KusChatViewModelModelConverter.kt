/*
 * Rebuilds the chat screen data from a mixed list of split messages and satisfaction records,
 * converting each message together with its following item. The last satisfaction record wins, and
 * quick replies come from the whole list. Comparing the new last message with the one shown before
 * decides the scroll button and where a new-messages marker goes, and then both LiveData values
 * are written.
 */
package com.dranebex.ui.ui.chat

import com.dranebex.core.models.chat.KusSatisfaction
import com.dranebex.ui.model.KusSplitChatMessage
import com.dranebex.ui.model.KusUIChatMessage
import com.dranebex.ui.model.KusUIChatSatisfaction
import com.dranebex.ui.model.KusUIEventType
import com.dranebex.ui.model.asUIModel

internal class KusChatViewModelModelConverter(
    private val chatResponse: List<Any>,
    private val model: KusChatViewModel,
) {
    @Suppress("LongMethod", "ComplexMethod")
    suspend operator fun invoke(
    ) {
        val chatResponseSize = chatResponse.size
        val chatResponse = ArrayList(chatResponse)
        val chatMessages = ArrayList<KusUIChatMessage>()
        var satisfaction: KusUIChatSatisfaction? = null

        chatResponse.forEachIndexed { index, chatMessage ->
            val nextMessage = if (index + 1 < chatResponseSize) chatResponse[index + 1] else null
            // Items that are neither split messages nor satisfaction records are skipped.
            when (chatMessage) {
                is KusSplitChatMessage -> {
                    val chatMessageModel =
                        model.convertToChatMessage(index, chatMessage, nextMessage, chatResponseSize)
                    chatMessages.add(chatMessageModel)
                }
                is KusSatisfaction -> {
                    satisfaction = chatMessage.asUIModel(model.getUser(null))
                }
            }
        }
        val quickReply = model.extractQuickReply(chatResponse)

        val chatMessagesList = model._chatUiData.value?.messages
        val lastItem = chatMessagesList?.lastOrNull()
        val newItem = chatMessages.lastOrNull()

        // Insert a "new messages" marker at the last seen position while the scroll button is shown
        val showScrollButton = lastItem != null && lastItem != newItem
        if (model.lastSeenIndex == null && showScrollButton &&
            newItem is KusUIChatMessage.OtherChatMessage &&
            (model._showScrollButton.value?.shouldShowScrollDown == true)
        ) {
            // The marker goes at the previous item count, e.g. 12 shown items put it at index 12,
            // just before the first new message; the index is kept for later updates.
            model.lastSeenIndex = model._chatUiData.value?.messages?.size
            chatMessages.add(
                model.lastSeenIndex!!,
                KusUIChatMessage.KusChatEvent("123", KusUIEventType.NEW_MESSAGES),
            )
        } else if (model.lastSeenIndex != null &&
            newItem is KusUIChatMessage.OtherChatMessage &&
            (model._showScrollButton.value?.shouldShowScrollDown == true)
        ) {
            chatMessages.add(model.lastSeenIndex!!, KusUIChatMessage.KusChatEvent("123", KusUIEventType.NEW_MESSAGES))
        }
        model._chatUiData.value =
            model._chatUiData.value?.copy(messages = chatMessages, quickReply = quickReply, satisfaction = satisfaction)
                ?: ChatUiData(messages = chatMessages, quickReply = quickReply, satisfaction = satisfaction)
        // A null current value stays null, because copy only runs on an existing value.
        model._showScrollButton.value = model._showScrollButton.value?.copy(shouldShowScrollDown = showScrollButton)
    }
}
