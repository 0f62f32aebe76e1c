package com.dranebex.core.network.api

import com.dranebex.core.models.chat.KusChatAttachmentMeta
import com.dranebex.core.models.chat.KusConversation

/** What the PubNub auth call is told of the organisation's chat. */
data class KusPubNubAuthBody(val capabilitiesEnabled: Boolean, val customerChatEnabled: Boolean)

/** A PubNub keyset with the token that grants this customer access to it. */
data class KusKeysetToken(val token: String, val publishKey: String?, val subscribeKey: String?)

/** A page of a list the chat server returns. */
data class KusPage<T>(val data: List<T>?)

data class KusAttachmentMetaPage(val data: List<KusChatAttachmentMeta>)

data class KusAttachmentMetaBody(val name: String, val contentType: String, val contentLength: Long)

data class KusConversationCreateBody(
    val title: String,
    val messages: List<String>,
    val attachmentIds: List<String>,
    val messageAction: String?,
    val brandId: String?,
    val assistantId: String?,
    val scheduleId: String?,
)

data class KusConversationList(val data: List<KusConversation>)

data class KusReadBody(val messageIds: List<String>)

data class KusPresenceBody(val status: String)
