/*
 * Fetches a channel's message history from the conversation PubNub client, starting at an optional
 * timetoken, and returns it as a list wrapped in a KusResult.
 */
package com.dranebex.core.network.services

import com.dranebex.core.models.KusResult
import com.dranebex.core.models.pubnub.asList
import com.dranebex.core.utils.log.KusLog
import com.pubnub.api.models.consumer.history.PNHistoryResult

internal class ChatHistoryFetch(
    private val startTimeToken: Long?,
    private val pubnubService: KusPubnubService,
    private val channelName: String,
) {
    suspend fun execute(): KusResult<List<Any>> {
        KusLog.kusLogDebug("Fetching pubnub history with timeToken: $startTimeToken")
        return try {
            // A null history response becomes an empty list, so Success never carries null.
            val resp = pubnubService.await(
                pubnubService._pubnubConvo.history(
                    channelName,
                    startTimeToken,
                    includeTimetoken = true,
                ),
            ) as PNHistoryResult?
            KusResult.Success(resp?.asList() ?: listOf())
        } catch (e: Exception) {
            // Any exception is logged and returned as Error instead of being thrown.
            KusLog.kusLogError("Error while fetching chat history", e)
            KusResult.Error(e)
        }
    }
}
