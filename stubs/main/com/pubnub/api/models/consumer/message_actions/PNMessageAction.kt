/*
 * Stand-in for the PubNub Kotlin SDK (com.pubnub:pubnub-kotlin, not served here): called members
 * only, backed by an in-process broker (PubNubBroker) that does the real work of publish, signal,
 * subscribe, history, message actions and push registration. Tokens are accepted as given.
 */
package com.pubnub.api.models.consumer.message_actions

data class PNMessageAction(val type: String, val value: String, val messageTimetoken: Long) {
    var uuid: String? = null
    var actionTimetoken: Long? = null
}
