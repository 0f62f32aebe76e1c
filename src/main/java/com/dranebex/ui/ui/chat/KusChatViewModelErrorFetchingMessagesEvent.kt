/*
 * Maps a message-fetch result to the error event the chat screen shows: nothing before a
 * conversation exists, nothing for success or host-lookup failures, an auth error for
 * authorization exceptions, and a generic error otherwise.
 */
package com.dranebex.ui.ui.chat

import com.dranebex.core.exception.KusAuthorizationException
import com.dranebex.core.models.KusResult
import com.dranebex.core.utils.log.KusLog
import com.dranebex.ui.model.KusEvent
import com.dranebex.ui.model.KusUIChatMessageError

internal object KusChatViewModelErrorFetchingMessagesEvent :
    (KusResult<out List<Any>?>, Boolean) -> KusEvent<KusUIChatMessageError?> {
    override fun invoke(
        chatMessagesResult: KusResult<out List<Any>?>,
        isConversationCreated: Boolean,
    ): KusEvent<KusUIChatMessageError?> {
        return if (isConversationCreated) {
            val result =
                if (chatMessagesResult is KusResult.Error<out List<Any>?>) {
                    KusLog.kusLogDebug("chatMessageResult exception:" + " ${chatMessagesResult.exception.message}")
                    // Host-lookup failures are matched by exception message text and yield no
                    // event rather than OTHER_ERROR; this check runs before the authorization
                    // check, so it wins if both apply.
                    if (chatMessagesResult.exception.message?.contains("UnknownHostException") == true) {
                        null
                    } else if (chatMessagesResult.exception is KusAuthorizationException) {
                        KusUIChatMessageError.AUTH_ERROR
                    } else {
                        KusUIChatMessageError.OTHER_ERROR
                    }
                } else {
                    null
                }
            KusEvent(result)
        } else {
            KusEvent(null)
        }
    }
}
