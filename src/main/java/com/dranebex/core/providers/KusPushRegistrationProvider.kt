/*
 * Keeps the device's push token in private shared preferences. It registers the token for FCM push
 * on every CONVERSATION channel of the customer's conversations, through the push PubNub client.
 * The stored token is what KusChatProvider.logOut reads for deregistration before it calls forget.
 */
package com.dranebex.core.providers

import android.content.Context
import com.dranebex.core.models.KusResult
import com.dranebex.core.models.chat.KusChannelType
import com.dranebex.core.models.chat.KusConversation
import com.dranebex.core.network.services.KusPubnubService
import com.dranebex.core.utils.log.KusLog
import com.pubnub.api.enums.PNPushType

/**
 * The device's push token: registered for push on the customer's conversation channels through
 * the push PubNub client, and kept so that logging out can remove it.
 */
class KusPushRegistrationProvider internal constructor(
    context: Context,
    private val pubnubService: KusPubnubService,
    private val conversations: suspend () -> List<KusConversation>,
) {
    private val preferences = context.getSharedPreferences("dranebex_push", Context.MODE_PRIVATE)

    val deviceToken: String? get() = preferences.getString(TOKEN, null)

    suspend fun registerDevice(token: String): KusResult<Boolean> = try {
        // The token is saved before registering, so it stays stored for logout even when
        // registration fails.
        preferences.edit().putString(TOKEN, token).apply()
        // Conversations without a CONVERSATION channel are skipped.
        val channels = conversations().mapNotNull { conversation ->
            conversation.channelInfo.data.channels?.firstOrNull { it.type == KusChannelType.CONVERSATION.value }?.name
        }
        // Throws, and returns an Error, if the push client has not been set yet.
        pubnubService.await(pubnubService._pushNotificationPubnub.addPushNotificationsOnChannels(PNPushType.FCM, channels, token))
        KusResult.Success(true)
    } catch (e: Exception) {
        KusLog.kusLogError("Error while registering the device token on pubnub", e)
        KusResult.Error(e)
    }

    internal fun forget() {
        preferences.edit().remove(TOKEN).apply()
    }

    private companion object {
        const val TOKEN = "deviceToken"
    }
}
