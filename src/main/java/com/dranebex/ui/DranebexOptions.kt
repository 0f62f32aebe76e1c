/*
 * Converts the UI options into core options by copying each non-null field onto a fresh
 * DranebexCoreOptions.Builder and building it. Null fields leave their setter uncalled, and an
 * explicit assistant takes precedence over an assistant id.
 */
package com.dranebex.ui

import com.dranebex.core.DranebexCoreOptions
import com.dranebex.core.models.chat.KusActiveAssistant

internal fun DranebexOptions.toDranebexCoreOptions(): DranebexCoreOptions {
    val builder = DranebexCoreOptions.Builder()
    // The log level is converted with toInt() before it is passed to the builder.
    logLevel?.let { builder.setLogLevel(it.toInt()) }
    businessScheduleId?.let { builder.setBusinessScheduleId(it) }
    knowledgeBaseId?.let { builder.setKnowledgeBaseId(it) }
    hostDomain?.let { builder.setHostDomain(it) }

    // Determine chat assistant value
    chatActiveAssistant?.let {
        // chatActiveAssistant is used when it is set. The elvis branch below wraps chatAssistantId
        // in KusActiveAssistant.WithId only when this let block yields null.
        builder.setChatAssistant(it)
    } ?: chatAssistantId?.let { assistantId ->
        builder.setChatAssistant(KusActiveAssistant.WithId(assistantId))
    }

    brandId?.let { builder.setBrandId(it) }
    userLocale?.let { builder.setUserLocale(it) }

    return builder.build()
}
