/*
 * Holds the SDK settings in an immutable object that a mutable Builder fills in. Because the
 * constructor is private, build() and copyWith() are the only ways to create an instance. Any
 * option that is never set stays null.
 */
package com.dranebex.core

import com.dranebex.core.models.chat.KusActiveAssistant
import java.util.Locale

/**
 * Options of the chat SDK core: the chat host domain, the log level (android.util.Log levels), and
 * what new conversations start with (business schedule, knowledge base, assistant, brand, locale).
 */
class DranebexCoreOptions private constructor(
    val hostDomain: String?,
    val logLevel: Int?,
    val businessScheduleId: String?,
    val knowledgeBaseId: String?,
    val activeAssistant: KusActiveAssistant?,
    val brandId: String?,
    val userLocale: Locale?,
) {
    /**
     * Returns a new object in which only the assistant, brand and schedule can differ. Each
     * argument defaults to the current value, so a call with no arguments gives an equal copy.
     * Passing null explicitly clears that option.
     */
    fun copyWith(
        activeAssistant: KusActiveAssistant? = this.activeAssistant,
        brandId: String? = this.brandId,
        scheduleId: String? = this.businessScheduleId,
    ) = DranebexCoreOptions(hostDomain, logLevel, scheduleId, knowledgeBaseId, activeAssistant, brandId, userLocale)

    /**
     * Host domain and log level can be passed to the constructor or set later. Each setter returns
     * this builder for chaining, and a later call overwrites an earlier one.
     */
    class Builder(private var hostDomain: String? = null, private var logLevel: Int? = null) {
        private var businessScheduleId: String? = null
        private var knowledgeBaseId: String? = null
        private var activeAssistant: KusActiveAssistant? = null
        private var brandId: String? = null
        private var userLocale: Locale? = null

        fun setLogLevel(logLevel: Int) = apply { this.logLevel = logLevel }
        fun setBusinessScheduleId(scheduleId: String) = apply { businessScheduleId = scheduleId }
        fun setKnowledgeBaseId(knowledgeBaseId: String) = apply { this.knowledgeBaseId = knowledgeBaseId }
        fun setHostDomain(hostDomain: String) = apply { this.hostDomain = hostDomain }
        fun setChatAssistant(assistant: KusActiveAssistant) = apply { activeAssistant = assistant }
        fun setBrandId(brandId: String) = apply { this.brandId = brandId }
        fun setUserLocale(locale: Locale) = apply { userLocale = locale }

        // Takes a snapshot of the builder's fields, so setter calls made afterwards do not change
        // an options object that was already built.
        fun build() = DranebexCoreOptions(hostDomain, logLevel, businessScheduleId, knowledgeBaseId, activeAssistant, brandId, userLocale)
    }
}
