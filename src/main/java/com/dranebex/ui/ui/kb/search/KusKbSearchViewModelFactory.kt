/*
 * Creates the search ViewModel from the given provider and network monitor, whatever class is
 * requested.
 */
package com.dranebex.ui.ui.kb.search

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.dranebex.core.providers.KusKbProvider
import com.dranebex.ui.utils.KusNetworkMonitor

@Suppress("UNCHECKED_CAST")
internal class KusKbSearchViewModelFactory(
    private val kbProvider: KusKbProvider,
    private val networkMonitor: KusNetworkMonitor,
) : ViewModelProvider.NewInstanceFactory() {
    /**
     * The cast is unchecked, so callers must ask for KusKbSearchViewModel or one of its
     * supertypes.
     */
    override fun <T : ViewModel> create(modelClass: Class<T>): T =
        KusKbSearchViewModel(kbProvider, networkMonitor) as T
}
