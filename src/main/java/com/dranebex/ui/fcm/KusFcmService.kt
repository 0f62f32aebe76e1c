package com.dranebex.ui.fcm

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.dranebex.core.utils.log.KusLog
import com.dranebex.ui.Dranebex
import com.dranebex.ui.utils.helpers.KusNotificationService
import zm.g_2
import zm.h0_2
import zm.i0_2
import zm.o2_2
import zm.u_2
import zm.x0_2

class KusFcmService(
    private val job: u_2 = o2_2.b(),
    private val scope: h0_2 = i0_2.a(x0_2.a().N(job))
) : FirebaseMessagingService() {

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        KusLog.kusLogDebug("Push notification received : $remoteMessage")
        // The returned flag is only logged; this service takes no other action, whether or not the
        // message is a Dranebex push.
        val isDranebexPush = KusNotificationService.onMessageReceived(remoteMessage, this)
        KusLog.kusLogDebug("isDranebexPush : $isDranebexPush")
    }

    /**
     * Firebase calls this whenever the token is issued or rotated, so each new token is
     * registered.
     */
    override fun onNewToken(token: String) {
        KusLog.kusLogDebug("New FCM Token received in FCM Service $token ")
        registerDeviceToken(token)
    }

    private fun registerDeviceToken(token: String) {
        KusLog.kusLogDebug("Registering Device Token from FCM Service $token")
        g_2.d(scope) {
            // Failures are caught and logged here, so they never propagate out of this block.
            try {
                Dranebex.instance.registerDeviceToken(token)
            } catch (e: Exception) {
                KusLog.kusLogDebug("Error while registerDeviceToken from KusFcmService with token : $token")
            }
        }
    }
}
