package com.dranebex.core

import com.dranebex.core.utils.extensions.jsonFromBase64EncodedJsonString
import com.dranebex.core.utils.log.KusLog

/**
 * Start-up of the SDK core: reads the organisation from the API key, then loads the chat settings
 * and starts PubNub.
 */
internal object DranebexCoreManager {

    data class OrgInfo(val orgId: String?, val orgName: String?)

    /**
     * The API key is a token whose middle part is Base64 JSON naming the organisation
     * (`org` and `orgName`); it is read here without the network. An unreadable key gives no
     * organisation, and setup then does nothing.
     */
    fun verifyApiKeyAndGetOrgInfo(apiKey: String): OrgInfo = try {
        val payload = apiKey.split(".")[1].jsonFromBase64EncodedJsonString()
        OrgInfo(payload.optString("org").ifEmpty { null }, payload.optString("orgName").ifEmpty { null })
    } catch (e: Exception) {
        KusLog.kusLogError("The API key names no organisation", e)
        OrgInfo(null, null)
    }

    /** Loads the chat settings (afresh, as the options may have changed) and starts PubNub. */
    suspend fun setup() {
        if (DranebexCore.orgName == null) return
        DranebexCore.instance.kusChatProvider().init()
    }

    /** The knowledge base's host name part: the chat host domain's first label, without "app". */
    fun kbHostDomain(): String = DranebexCore.hostDomain().substringBefore(".").removeSuffix("app")
}
