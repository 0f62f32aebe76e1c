/*
 * Turns PubNub results into chat models using the Moshi instance from KusServiceLocator. A message
 * is an envelope whose name gives the event type and whose data object holds the payload. The
 * extension functions parse either the envelope or that data object into the expected type, and a
 * failed parse is logged and becomes null instead of an exception.
 */
package com.dranebex.core.models.pubnub

import com.dranebex.core.KusServiceLocator
import com.dranebex.core.models.chat.KusChatMessage
import com.dranebex.core.models.chat.KusConversation
import com.dranebex.core.models.chat.KusSatisfaction
import com.dranebex.core.models.chat.KusTypingStatus
import com.dranebex.core.utils.log.KusLog
import com.google.gson.JsonElement
import com.pubnub.api.models.consumer.history.PNHistoryResult
import com.pubnub.api.models.consumer.pubsub.PNMessageResult
import com.pubnub.api.models.consumer.pubsub.PNSignalResult

/** The events the chat backend publishes on a conversation's channels. */
enum class KusPubnubMessageEventType {
    AGENT_MESSAGE_RECEIVED,
    USER_MESSAGE_RECEIVED,
    CONVERSATION_ENDED,
    CONVERSATION_DELETED,
    SESSION_UPDATE,
    CSAT,
    ASSISTANT_ENDED,
    CONVERSATION_MERGED,
    CUSTOMER_DELETED,
}

enum class KusPresenceEvent { ONLINE, OFFLINE }

/** An event's envelope: `{"name": <event type>, "id": <subject id>, "data": {...}}`. */
data class KusPubnubMessageEvent(val name: KusPubnubMessageEventType?, val id: String? = null)

data class KusIdData(val id: String?)
data class KusRelationship(val data: KusIdData?)
data class KusMergeRelationships(val source: KusRelationship?, val target: KusRelationship?)
data class KusConversationMergeData(val relationships: KusMergeRelationships?)

/** A typing signal: `{"status": <KusTypingStatus>}`. */
data class KusTypingSignal(val status: KusTypingStatus)

/**
 * Writes the Gson element back out as JSON text for Moshi to read. An unknown enum name or a
 * missing required field lands in the catch and gives null, so an event with an unrecognised name
 * is dropped entirely.
 */
private inline fun <reified T> JsonElement.parse(): T? = try {
    KusServiceLocator.moshi.adapter(T::class.java).fromJson(toString())
} catch (e: Exception) {
    KusLog.kusLogError("Unreadable pubnub payload: $this", e)
    null
}

/**
 * Gives null before any parsing when the message is not a JSON object or has no data key.
 */
private inline fun <reified T> PNMessageResult.data(): T? =
    message.takeIf { it.isJsonObject }?.asJsonObject?.get("data")?.parse<T>()

fun PNMessageResult.getMessageEvent(): KusPubnubMessageEvent? = message.parse<KusPubnubMessageEvent>()

/**
 * A timetoken already in the payload is kept, and the envelope's is used only when the payload has
 * none. For example, payload null and envelope 1700 gives 1700.
 */
fun PNMessageResult.asChatMessage(): KusChatMessage? = data<KusChatMessage>()?.let { message ->
    message.copy(pubnubTimetoken = message.pubnubTimetoken ?: timetoken)
}

fun PNMessageResult.asConversation(): KusConversation? = data()

/**
 * Opposite precedence to asChatMessage: the envelope's timetoken wins, and the payload's value, 0
 * by default, is kept only when the envelope has none.
 */
fun PNMessageResult.asSatisfaction(): KusSatisfaction? = data<KusSatisfaction>()?.let { satisfaction ->
    satisfaction.copy(timetoken = timetoken ?: satisfaction.timetoken)
}

fun PNMessageResult.asKusConversationMergeData(): KusConversationMergeData? = data()

/**
 * Signals carry the typing object at top level rather than under data, so the whole message is
 * parsed.
 */
fun PNSignalResult.asTypingStatus(): KusTypingStatus? = message.parse<KusTypingSignal>()?.status

/** The chat messages and satisfactions of a history page, each with its timetoken. */
fun PNHistoryResult.asList(): List<Any> = messages.mapNotNull { item ->
    val event = item.entry.parse<KusPubnubMessageEvent>() ?: return@mapNotNull null
    // Entries whose envelope fails to parse are already dropped on the line above; here an entry
    // without a data object is dropped too.
    val data = item.entry.takeIf { it.isJsonObject }?.asJsonObject?.get("data") ?: return@mapNotNull null
    // Only message and CSAT events are kept. Any other event, or a payload that fails to parse,
    // maps to null and is removed, so the list mixes KusChatMessage and KusSatisfaction in history
    // order.
    when (event.name) {
        KusPubnubMessageEventType.AGENT_MESSAGE_RECEIVED, KusPubnubMessageEventType.USER_MESSAGE_RECEIVED ->
            data.parse<KusChatMessage>()?.let { it.copy(pubnubTimetoken = it.pubnubTimetoken ?: item.timetoken) }
        // Same precedence as asSatisfaction: the history item's timetoken comes first.
        KusPubnubMessageEventType.CSAT ->
            data.parse<KusSatisfaction>()?.let { it.copy(timetoken = item.timetoken ?: it.timetoken) }
        else -> null
    }
}
