/*
 * Stand-in for the PubNub Kotlin SDK (com.pubnub:pubnub-kotlin, not served here): called members
 * only, backed by an in-process broker (PubNubBroker) that does the real work of publish, signal,
 * subscribe, history, message actions and push registration. Tokens are accepted as given.
 */
package com.pubnub.api

import com.google.gson.JsonElement
import com.pubnub.api.callbacks.SubscribeCallback
import com.pubnub.api.enums.PNPushType
import com.pubnub.api.models.consumer.PNStatus
import com.pubnub.api.models.consumer.history.PNHistoryResult
import com.pubnub.api.models.consumer.message_actions.PNMessageAction
import com.pubnub.api.models.consumer.push.PNPushListProvisionsResult

class UserId(val value: String)

class PNConfiguration(val userId: UserId) {
    var publishKey: String = ""
    var subscribeKey: String = ""
}

/** A call to make: sync() runs it here and now, async() runs it and hands the result on. */
class Endpoint<T>(private val work: () -> T) {
    fun sync(): T? = work()

    fun async(callback: (result: T?, status: PNStatus) -> Unit) {
        val result = try {
            work()
        } catch (e: Exception) {
            callback(null, PNStatus(error = true, exception = e))
            return
        }
        callback(result, PNStatus(error = false))
    }
}

class PubNub(val configuration: PNConfiguration) {
    internal val listeners = mutableListOf<SubscribeCallback>()
    internal val channels = mutableSetOf<String>()
    var token: String? = null
        private set
    private val broker get() = PubNubBroker.forKeyset(configuration.subscribeKey)

    fun setToken(token: String?) {
        this.token = token
    }

    fun addListener(listener: SubscribeCallback) {
        synchronized(listeners) { listeners.add(listener) }
    }

    fun subscribe(channels: List<String>) {
        broker.subscribe(this, channels)
    }

    fun unsubscribe(channels: List<String>) {
        broker.unsubscribe(this, channels)
    }

    fun unsubscribeAll() {
        broker.unsubscribe(this, synchronized(this.channels) { this.channels.toList() })
    }

    fun destroy() {
        unsubscribeAll()
        synchronized(listeners) { listeners.clear() }
    }

    fun publish(channel: String, message: JsonElement): Endpoint<Long> =
        Endpoint { broker.publish(channel, message, configuration.userId.value) }

    fun signal(channel: String, message: JsonElement): Endpoint<Long> =
        Endpoint { broker.signal(channel, message, configuration.userId.value) }

    /** Up to [count] messages older than [start] (all, when start is null), oldest first. */
    fun history(channel: String, start: Long? = null, end: Long? = null, count: Int = 100, includeTimetoken: Boolean = false): Endpoint<PNHistoryResult> =
        Endpoint { broker.history(channel, start, end, count) }

    fun addMessageAction(channel: String, messageAction: PNMessageAction): Endpoint<PNMessageAction> =
        Endpoint { broker.addMessageAction(channel, messageAction, configuration.userId.value) }

    fun getMessageActions(channel: String): Endpoint<List<PNMessageAction>> =
        Endpoint { broker.messageActions(channel) }

    fun addPushNotificationsOnChannels(pushType: PNPushType, channels: List<String>, deviceId: String): Endpoint<Unit> =
        Endpoint { broker.addPush(pushType, channels, deviceId) }

    fun auditPushChannelProvisions(pushType: PNPushType, deviceId: String): Endpoint<PNPushListProvisionsResult> =
        Endpoint { PNPushListProvisionsResult(broker.pushChannels(pushType, deviceId)) }

    fun removeAllPushNotificationsFromDeviceWithPushToken(pushType: PNPushType, deviceId: String): Endpoint<Unit> =
        Endpoint { broker.removePush(pushType, deviceId) }
}
