/*
 * Receives Firebase Cloud Messaging callbacks. Incoming messages go to KusNotificationService with
 * this service as context. New tokens are registered with Dranebex on a coroutine that runs on
 * Dispatchers.IO under a SupervisorJob, so one failed registration does not cancel the others.
 */
package com.dranebex.ui.fcm

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.dranebex.core.utils.log.KusLog
import com.dranebex.ui.Dranebex
import com.dranebex.ui.utils.helpers.KusNotificationService
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * The defaults give each instance its own job and scope; callers may pass both to control the
 * coroutines' lifetime.
 */
class KusFcmService(
    private val job: CompletableJob = SupervisorJob(),
    private val scope: CoroutineScope = CoroutineScope(Dispatchers.IO + job)
) : FirebaseMessagingService() {

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        KusLog.kusLogDebug("Push notification received : $remoteMessage")
        // The returned flag is only logged; this service takes no other action, whether or not the
        // message is a Dranebex push.
        val isDranebexPush = KusNotificationService.onMessageReceived(remoteMessage, this)
        KusLog.kusLogDebug("isDranebexPush : $isDranebexPush")
    }

    override fun onNewToken(token: String) {
        KusLog.kusLogDebug("New FCM Token received in FCM Service $token ")
        registerDeviceToken(token)
    }

    private fun registerDeviceToken(token: String) {
        KusLog.kusLogDebug("Registering Device Token from FCM Service $token")
        // The launch returns at once, so onNewToken does not wait for registration. Any exception
        // is only logged, and this code does not retry the token.
        scope.launch {
            try {
                Dranebex.instance.registerDeviceToken(token)
            } catch (e: Exception) {
                KusLog.kusLogDebug("Error while registerDeviceToken from KusFcmService with token : $token")
            }
        }
    }
}
