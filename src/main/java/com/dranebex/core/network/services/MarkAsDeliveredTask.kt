/*
 * Marks a message as delivered by adding a "delivery"/"success" message action, keyed by the
 * message's timetoken, on the channel through the metadata PubNub client.
 */
package com.dranebex.core.network.services

import com.dranebex.core.utils.log.KusLog
import com.pubnub.api.models.consumer.message_actions.PNMessageAction

internal class MarkAsDeliveredTask(private val messageTimetoken: Long, private val pubnubService: KusPubnubService, private val channelName: String) {
    suspend fun execute() {
        try {
            pubnubService.await(
                pubnubService._pubnubMeta.addMessageAction(
                    channelName,
                    PNMessageAction(
                        "delivery",
                        "success",
                        messageTimetoken,
                    ),
                ),
            )
        } catch (e: Exception) {
            // The exception stops here, and the caller gets no signal that the mark failed.
            KusLog.kusLogError("Error while marking message as delivered in pubnub", e)
        }
    }
}
