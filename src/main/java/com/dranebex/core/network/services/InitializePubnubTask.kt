package com.dranebex.core.network.services

import com.dranebex.core.KusServiceLocator
import com.dranebex.core.models.KusChatSetting
import com.dranebex.core.network.api.KusPubNubAuthBody
import com.dranebex.core.utils.log.KusLog
import com.pubnub.api.PubNub
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Initialize pubnub Task that will initialize the pubnub tokens
 * and setup the pubnub instances required for chatting and device notification.
 *
 * @param chatSetting chat setting
 */
internal class InitializePubnubTask(
    private val chatSetting: KusChatSetting,
    private val pubnubService: KusPubnubService,
) {
    /**
     * Initialize Downloads the pubnub credentials and sets up pubnub in the
     * pubnub setting.
     *
     * If the service throws an error, or the response is null,
     *  [KusPubnubService.isInitialised] will be set to false and the reAuth
     *  automatic cycle will not be started.
     *
     *  @return true if pubnub is initialised
     */
    internal suspend fun initialize(): Boolean {
        pubnubService.stop()
        try {
            val pubnubAuth =
                pubnubService.service.postPubnubAuth(
                    KusPubNubAuthBody(
                        capabilitiesEnabled = !chatSetting.orgPubNubKeysets.isNullOrEmpty(),
                        customerChatEnabled = chatSetting.outboundChatEnabled ?: false,
                    ),
                )
            // A null response leaves Pubnub uninitialised and starts no reinit loop.
            if (pubnubAuth == null) {
                pubnubService.isInitialised = false
                KusLog.kusLogDebug("No chat history -- Pubnub is not initialised")
            } else {
                // The reAuth cycle runs 450 000 ms shorter than the token ttl
                pubnubService.pubnubInitializationJob = CoroutineScope(pubnubService.ioDispatcher).launch {
                    // ttl is used as milliseconds. For example, ttl 3 600 000 gives a reinit every
                    // 3 150 000 ms. A ttl at or below 450 000 gives no wait between runs.
                    with(ReinitializationLoop((pubnubAuth.ttl - 450_000.0), pubnubService)) { reinitialize() }
                }

                // Convo and meta are separate clients sharing one configuration and the shared
                // keyset token, each with its own listener.
                val pnConfiguration = pubnubService.createPNConfiguration(chatSetting.sharedPubNubKeySet)
                pubnubService._pubnubConvo = PubNub(pnConfiguration)
                pubnubService._pubnubConvo.setToken(pubnubAuth.sharedKeyset.token)
                pubnubService._pubnubConvo.addListener(KusServiceLocator.providePubNubListener(pubnubService.context))
                pubnubService._pubnubMeta = PubNub(pnConfiguration)
                pubnubService._pubnubMeta.setToken(pubnubAuth.sharedKeyset.token)
                pubnubService._pubnubMeta.addListener(KusServiceLocator.providePubNubListener(pubnubService.context))

                // Only the first org keyset is used. With none, no push client is created here.
                if (pubnubAuth.orgKeysets.isNotEmpty()) {
                    val token = pubnubAuth.orgKeysets.first()
                    // A null publish or subscribe key throws here. The catch below then sets
                    // isInitialised to false, while the reinit job launched above keeps running.
                    val pubnubKeySet =
                        KusChatSetting.PubNubKeySet(
                            pubNubPubKey = token.publishKey!!,
                            pubNubSubKey = token.subscribeKey!!,
                        )
                    val pnPushToken = pubnubService.createPNConfiguration(pubnubKeySet)
                    pubnubService._pushNotificationPubnub = PubNub(pnPushToken)
                    pubnubService._pushNotificationPubnub.setToken(token.token)
                }
                // Initialisation counts as successful only if subscribing succeeds.
                pubnubService.isInitialised = pubnubService.subscribePubnub(chatSetting)
                KusLog.kusLogDebug("Pubnub ${if (pubnubService.isInitialised) "is" else "is not" } initialised")
            }
        } catch (e: Exception) {
            pubnubService.isInitialised = false
            KusLog.kusLogError("Pubnub is not initialised -- ${e.localizedMessage}")
        }
        return pubnubService.isInitialised
    }
}
