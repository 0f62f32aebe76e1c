package com.dranebex.core.network.services

import com.dranebex.core.models.KusResult
import com.dranebex.core.models.chat.KusChatMessage
import com.dranebex.core.models.chat.KusTypingStatus

/** What the chat repositories ask of PubNub. */
internal interface KusPubnubApi {
    /** A history page of the channel older than [startTimetoken]; throws when it cannot be read. */
    suspend fun fetchMessages(channelName: String, startTimetoken: Long?): KusResult.Success<List<Any>>

    suspend fun markAsDelivered(messageTimetoken: Long, channelName: String)

    /** The CONVERSATION channels of the customer's conversations. */
    suspend fun fetchAllChannelList(): KusResult<List<String>>

    /** The channel and its agent messages that carry no delivery receipt yet, or null when there are none. */
    suspend fun fetchMessagesWithoutDeliveryAction(channelName: String): Pair<String, List<KusChatMessage?>>?

    suspend fun sendTypingStatus(typingStatus: KusTypingStatus, channelName: String): KusResult<Boolean>

    suspend fun initAndSubscribe()
}
