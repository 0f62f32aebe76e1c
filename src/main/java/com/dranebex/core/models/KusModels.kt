package com.dranebex.core.models

import com.dranebex.core.models.chat.KusChatMessageDirection

/** The chat settings of the organisation (and brand) as the chat server sends them. */
data class KusChatSetting(
    val sharedPubNubKeySet: PubNubKeySet,
    val orgPubNubKeysets: List<PubNubKeySet>? = null,
    val outboundChatEnabled: Boolean? = null,
    val widgetType: KusPreferredView = KusPreferredView.DEFAULT,
    val availability: KusChatAvailability? = null,
    val activeAssistant: String? = null,
    val offHoursImageUrl: String? = null,
    val offHoursMessage: String? = null,
    val waitMessage: String? = null,
    val greeting: String? = null,
    val teamName: String? = null,
    val teamIconUrl: String? = null,
    val closableChat: Boolean? = null,
    val singleSessionChat: Boolean? = null,
    val showTypingIndicatorWeb: Boolean? = null,
    val showTypingIndicatorCustomerWeb: Boolean? = null,
    val poweredbyDranebex: Boolean? = null,
    val showBrandingIdentifier: Boolean? = null,
    val disableAttachments: Boolean? = null,
    val initialMessages: List<KusInitialMessage>? = null,
) {
    data class PubNubKeySet(val pubNubPubKey: String, val pubNubSubKey: String)

    fun assistantId(): String? = activeAssistant
}

/** A business schedule. */
data class KusSchedule(val id: String, val name: String? = null)

/** The customer's tracking token; verified when the customer is identified. */
data class KusTrackingToken(
    val token: String? = null,
    val verified: Boolean = false,
    val externalId: String? = null,
    val email: String? = null,
    val customerId: String? = null,
)

enum class KusChatAvailability { KUS_ONLINE, KUS_OFFLINE, KUS_DISABLED }

/** A message shown at the start of a new conversation. */
data class KusInitialMessage(val body: String, val direction: KusChatMessageDirection)

enum class KusPreferredView { DEFAULT, CHAT_HISTORY, KNOWLEDGE_BASE_HOME, KB_ONLY, CHAT_ONLY }
