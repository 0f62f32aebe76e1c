/*
 * Tracks connectivity with a ConnectivityManager callback for a default NetworkRequest. It keeps a
 * list of the networks that are currently available. It posts true to the LiveData when a network
 * appears and false when the last one is lost. shouldReconnect compares each reported state with
 * the one reported before it.
 */
package com.dranebex.ui.utils

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkRequest
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.dranebex.core.utils.log.KusLog

internal class KusNetworkMonitorImpl(
    context: Context
) : KusNetworkMonitor {

    /**
     * Null until the first shouldReconnect call, so that first call can never return true.
     */
    private var oldNetworkValue: Boolean? = null
    /**
     * Starts as true, so observers see "connected" until a callback reports otherwise.
     */
    private val isConnected = MutableLiveData(true)
    private val availableNetworks = mutableListOf<Network>()

    init {
        val connectivityManager =
            context.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        connectivityManager.registerNetworkCallback(
            NetworkRequest.Builder().build(),
            object : ConnectivityManager.NetworkCallback() {
                override fun onAvailable(network: Network) {
                    super.onAvailable(network)
                    availableNetworks.add(network)
                    if (availableNetworks.isNotEmpty()) {
                        KusLog.kusLogDebug("Network available $network")
                        // postValue rather than setValue lets the callback publish from a thread
                        // that is not the main thread.
                        isConnected.postValue(true)
                    }
                }

                override fun onLost(network: Network) {
                    super.onLost(network)
                    // Removing a network that is not in the list leaves the list unchanged.
                    availableNetworks.remove(network)
                    if (availableNetworks.isEmpty()) {
                        KusLog.kusLogDebug("Network unavailable $network")
                        isConnected.postValue(false)
                    }
                }
            }
        )
    }

    override fun observeNetworkState(): LiveData<Boolean> = isConnected

    override fun shouldReconnect(currentlyConnected: Boolean): Boolean {
        // Calls with false and then true return true; a first call with true, or true after true,
        // returns false.
        val shouldReconnect = oldNetworkValue == false && currentlyConnected
        oldNetworkValue = currentlyConnected
        return shouldReconnect
    }
}
