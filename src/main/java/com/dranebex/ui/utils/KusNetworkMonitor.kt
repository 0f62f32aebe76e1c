package com.dranebex.ui.utils

import androidx.lifecycle.LiveData

/** Whether the device is online, and whether a change back to online calls for a reconnect. */
interface KusNetworkMonitor {
    fun observeNetworkState(): LiveData<Boolean>
    fun shouldReconnect(currentlyConnected: Boolean): Boolean
}
