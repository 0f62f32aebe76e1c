/*
 * Delegates initialisation and subscription entirely to the PubNub service.
 */
package com.dranebex.core.network.services

internal class InitAndSubscribeTask(private val pubnubService: KusPubnubService) {
    suspend fun execute() {
        pubnubService.initAndSubscribe()
    }
}
