/*
 * Stand-in for the PubNub Kotlin SDK (com.pubnub:pubnub-kotlin, not served here): called members
 * only, backed by an in-process broker (PubNubBroker) that does the real work of publish, signal,
 * subscribe, history, message actions and push registration. Tokens are accepted as given.
 */
package com.pubnub.api.models.consumer.pubsub

import com.google.gson.JsonElement

data class PNMessageResult(val channel: String, val message: JsonElement, val publisher: String?, val timetoken: Long?)

data class PNSignalResult(val channel: String, val message: JsonElement, val publisher: String?, val timetoken: Long?)

data class PNPresenceEventResult(val event: String?, val channel: String?, val uuid: String?)
