/*
 * Decides whether one split chat message shows its date and avatar by comparing it with the
 * following item, then builds its UI model with those two flags.
 */
package com.dranebex.ui.ui.chat

import com.dranebex.core.models.chat.KusChatMessageDirection
import com.dranebex.ui.model.KusSplitChatMessage
import com.dranebex.ui.model.KusUIChatMessage
import com.dranebex.ui.model.KusUiChatMessageType
import com.dranebex.ui.model.asUIModel

internal class KusChatViewModelChatMessageConverter(
    private val nextMessage: Any?,
    private val currentMessage: KusSplitChatMessage,
) {
    suspend operator fun invoke(
    ): KusUIChatMessage {
        var showDate = true
        // A last message shows the avatar only when it came from the agent.
        var showAvatar = nextMessage == null && currentMessage.direction == KusChatMessageDirection.AGENT
        // A following item of another type leaves the date shown and the avatar as set above.
        if (nextMessage != null && nextMessage is KusSplitChatMessage) {
            val timestampDiff = nextMessage.createdAt - currentMessage.createdAt
            // Five minutes in milliseconds: a gap of 240000 ms hides the date unless this message
            // is an attachment.
            showDate = timestampDiff >= 5 * 60 * 1000 || currentMessage.type == KusUiChatMessageType.ATTACHMENT
            if (nextMessage.direction != currentMessage.direction &&
                currentMessage.direction == KusChatMessageDirection.AGENT
            ) {
                showAvatar = true
            }
        }
        return currentMessage.asUIModel(showDate, showAvatar)
    }
}
