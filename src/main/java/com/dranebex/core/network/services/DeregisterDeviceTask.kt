package com.dranebex.core.network.services

import com.dranebex.core.models.KusResult
import com.dranebex.core.utils.log.KusLog
import com.pubnub.api.enums.PNPushType

/**
 * DeregisterDeviceTask Task responsible for deleting push notifications in pubnub
 *
 * @param pubnubService
 * @param deviceToken
 */
internal class DeregisterDeviceTask(
    private val pubnubService: KusPubnubService,
    private val deviceToken: String,
) {
    /**
     * Execute Normally this will request to the pubnub servers the deletion of
     * the specific device token' notifications.
     */
    suspend fun execute(): KusResult<Boolean> =
        try {
            // Always uses the FCM push type and removes every push registration held by this
            // token.
            pubnubService.await(
                pubnubService._pushNotificationPubnub.removeAllPushNotificationsFromDeviceWithPushToken(
                    PNPushType.FCM,
                    deviceToken,
                ),
            )
            KusResult.Success(true)
        } catch (e: Exception) {
            // Failures are logged and returned as Error rather than thrown, so callers must check
            // the result.
            KusLog.kusLogError("Error while de registering device token on pubnub", e)
            KusResult.Error(e)
        }
}
