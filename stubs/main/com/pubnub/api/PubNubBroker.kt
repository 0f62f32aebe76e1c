/*
 * Stand-in for the PubNub Kotlin SDK (com.pubnub:pubnub-kotlin, not served here): called members
 * only, backed by an in-process broker (PubNubBroker) that does the real work of publish, signal,
 * subscribe, history, message actions and push registration. Tokens are accepted as given.
 */
package com.pubnub.api

import com.google.gson.JsonElement
import com.pubnub.api.enums.PNPushType
import com.pubnub.api.models.consumer.history.PNHistoryItemResult
import com.pubnub.api.models.consumer.history.PNHistoryResult
import com.pubnub.api.models.consumer.message_actions.PNMessageAction
import com.pubnub.api.models.consumer.pubsub.PNMessageResult
import com.pubnub.api.models.consumer.pubsub.PNSignalResult
import com.pubnub.api.models.consumer.pubsub.message_actions.PNMessageActionResult

/** The in-process PubNub network: one broker per keyset (subscribe key). */
class PubNubBroker private constructor() {
    private class Stored(val timetoken: Long, val message: JsonElement, val publisher: String)

    private val subscribers = mutableMapOf<String, MutableSet<PubNub>>()
    private val history = mutableMapOf<String, MutableList<Stored>>()
    private val actions = mutableMapOf<String, MutableList<PNMessageAction>>()
    private val push = mutableMapOf<String, MutableSet<String>>()
    private var lastTimetoken = 0L

    private fun nextTimetoken(): Long {
        lastTimetoken = maxOf(lastTimetoken + 1, System.currentTimeMillis() * 10_000)
        return lastTimetoken
    }

    @Synchronized
    internal fun subscribe(client: PubNub, channels: List<String>) {
        channels.forEach { subscribers.getOrPut(it) { mutableSetOf() }.add(client) }
        synchronized(client.channels) { client.channels.addAll(channels) }
    }

    @Synchronized
    internal fun unsubscribe(client: PubNub, channels: List<String>) {
        channels.forEach { subscribers[it]?.remove(client) }
        synchronized(client.channels) { client.channels.removeAll(channels.toSet()) }
    }

    private fun receiversOf(channel: String): List<PubNub> = synchronized(this) { subscribers[channel]?.toList() ?: emptyList() }

    internal fun publish(channel: String, message: JsonElement, publisher: String): Long {
        val timetoken = synchronized(this) {
            nextTimetoken().also { history.getOrPut(channel) { mutableListOf() }.add(Stored(it, message, publisher)) }
        }
        // Listeners are called here, on the publishing thread, before publish returns its
        // timetoken. The real SDK delivers messages to listeners later, from its own subscribe
        // loop.
        receiversOf(channel).forEach { client ->
            val result = PNMessageResult(channel, message, publisher, timetoken)
            synchronized(client.listeners) { client.listeners.toList() }.forEach { it.message(client, result) }
        }
        return timetoken
    }

    internal fun signal(channel: String, message: JsonElement, publisher: String): Long {
        val timetoken = synchronized(this) { nextTimetoken() }
        receiversOf(channel).forEach { client ->
            val result = PNSignalResult(channel, message, publisher, timetoken)
            synchronized(client.listeners) { client.listeners.toList() }.forEach { it.signal(client, result) }
        }
        return timetoken
    }

    @Synchronized
    internal fun history(channel: String, start: Long?, end: Long?, count: Int): PNHistoryResult {
        // Count has no upper limit here, unlike the PubNub service, which returns at most 100
        // messages per history call.
        val items = (history[channel] ?: emptyList<Stored>())
            .filter { (start == null || it.timetoken < start) && (end == null || it.timetoken >= end) }
            .let { if (end != null && start == null) it.take(count) else it.takeLast(count) }
            .map { PNHistoryItemResult(it.message, it.timetoken) }
        return PNHistoryResult(items, items.firstOrNull()?.timetoken ?: 0, items.lastOrNull()?.timetoken ?: 0)
    }

    internal fun addMessageAction(channel: String, action: PNMessageAction, publisher: String): PNMessageAction {
        val stored = PNMessageAction(action.type, action.value, action.messageTimetoken).also {
            it.uuid = publisher
            it.actionTimetoken = synchronized(this) { nextTimetoken() }
        }
        synchronized(this) { actions.getOrPut(channel) { mutableListOf() }.add(stored) }
        receiversOf(channel).forEach { client ->
            val result = PNMessageActionResult(channel, stored)
            synchronized(client.listeners) { client.listeners.toList() }.forEach { it.messageAction(client, result) }
        }
        return stored
    }

    @Synchronized
    internal fun messageActions(channel: String): List<PNMessageAction> = actions[channel]?.toList() ?: emptyList()

    @Synchronized
    internal fun addPush(type: PNPushType, channels: List<String>, deviceId: String) {
        push.getOrPut("$type/$deviceId") { mutableSetOf() }.addAll(channels)
    }

    @Synchronized
    internal fun pushChannels(type: PNPushType, deviceId: String): List<String> = push["$type/$deviceId"]?.toList() ?: emptyList()

    @Synchronized
    internal fun removePush(type: PNPushType, deviceId: String) {
        push.remove("$type/$deviceId")
    }

    companion object {
        private val brokers = mutableMapOf<String, PubNubBroker>()

        @Synchronized
        fun forKeyset(subscribeKey: String): PubNubBroker = brokers.getOrPut(subscribeKey) { PubNubBroker() }
    }
}
