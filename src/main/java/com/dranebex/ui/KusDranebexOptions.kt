package com.dranebex.ui

import com.dranebex.core.models.chat.KusActiveAssistant
import java.util.Locale

/** What a host sets for the chat SDK: the core's options and how the screens behave. */
class DranebexOptions private constructor(builder: Builder) {
    val logLevel: Int? = builder.logLevel
    val businessScheduleId: String? = builder.businessScheduleId
    val knowledgeBaseId: String? = builder.knowledgeBaseId
    val hostDomain: String? = builder.hostDomain
    val chatActiveAssistant: KusActiveAssistant? = builder.chatActiveAssistant
    val chatAssistantId: String? = builder.chatAssistantId
    val brandId: String? = builder.brandId
    val userLocale: Locale? = builder.userLocale
    val shouldHideHistoryNavigation: Boolean = builder.shouldHideHistoryNavigation
    val shouldHideDranebexBranding: Boolean = builder.shouldHideDranebexBranding
    val shouldHideNewConversationButton: Boolean = builder.shouldHideNewConversationButton
    val showInAppNotifications: Boolean = builder.showInAppNotifications

    class Builder {
        internal var logLevel: Int? = null
        internal var businessScheduleId: String? = null
        internal var knowledgeBaseId: String? = null
        internal var hostDomain: String? = null
        internal var chatActiveAssistant: KusActiveAssistant? = null
        internal var chatAssistantId: String? = null
        internal var brandId: String? = null
        internal var userLocale: Locale? = null
        internal var shouldHideHistoryNavigation = false
        internal var shouldHideDranebexBranding = false
        internal var shouldHideNewConversationButton = false
        internal var showInAppNotifications = true

        fun setLogLevel(level: Int) = apply { logLevel = level }
        fun setBusinessScheduleId(id: String) = apply { businessScheduleId = id }
        fun setKnowledgeBaseId(id: String) = apply { knowledgeBaseId = id }
        fun setHostDomain(domain: String) = apply { hostDomain = domain }
        fun setChatAssistant(assistant: KusActiveAssistant) = apply { chatActiveAssistant = assistant }
        fun setChatAssistantId(id: String) = apply { chatAssistantId = id }
        fun setBrandId(id: String) = apply { brandId = id }
        fun setUserLocale(locale: Locale) = apply { userLocale = locale }
        fun hideHistoryNavigation(hide: Boolean) = apply { shouldHideHistoryNavigation = hide }
        fun hideDranebexBranding(hide: Boolean) = apply { shouldHideDranebexBranding = hide }
        fun hideNewConversationButton(hide: Boolean) = apply { shouldHideNewConversationButton = hide }
        fun showInAppNotifications(show: Boolean) = apply { showInAppNotifications = show }

        fun build() = DranebexOptions(this)
    }
}
