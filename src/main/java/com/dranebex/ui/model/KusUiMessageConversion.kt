package com.dranebex.ui.model

import com.dranebex.ui.ui.chat.KusChatViewModelChatMessageConverter

/** The chat row of a message piece, given the item that follows it (for date and avatar). */
internal suspend fun KusSplitChatMessage.toUIChatMessage(nextMessage: Any?): KusUIChatMessage =
    KusChatViewModelChatMessageConverter(nextMessage, this)()
