package com.dranebex.core.network.services

import com.dranebex.core.utils.log.KusLog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/**
 * Reinitialization loop.
 *
 * While the scope is active, waits reAuthCycleTime milliseconds and then
 * reinitializes and resubscribes Pubnub through pubnubService.initAndSubscribe.
 */
internal class ReinitializationLoop(private val reAuthCycleTime: Double, private val pubnubService: KusPubnubService) {
    /**
     * Reinitialize starts the asynchronous process that repeats pubnubService.initAndSubscribe
     * every reAuthCycleTime
     */
    suspend fun CoroutineScope.reinitialize() {
        // Runs until the scope is cancelled. An exception from initAndSubscribe ends the loop.
        while (this.isActive) {
            // The wait comes before the first run because credentials were just fetched. toLong
            // drops fractional milliseconds, and a zero or negative value means no wait.
            delay(reAuthCycleTime.toLong())
            KusLog.kusLogDebug("Reinitializing PubNub")
            pubnubService.initAndSubscribe()
        }
    }
}
