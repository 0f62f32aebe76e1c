/*
 * Turns each online-state value into a KusEvent holding the network monitor's reconnect decision
 * for that value.
 */
package com.dranebex.ui.ui.chat

import androidx.arch.core.util.Function
import com.dranebex.ui.model.KusEvent
import com.dranebex.ui.utils.KusNetworkMonitor

internal class ReconnectEventMapper(private val networkMonitor: KusNetworkMonitor) :
  Function<Boolean, KusEvent<Boolean>> {
  override fun apply(isOnline: Boolean): KusEvent<Boolean> =
    networkMonitor
      .shouldReconnect(isOnline)
      .run { KusEvent(this) }
}
