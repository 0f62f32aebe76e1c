/*
 * Gives the ViewModel provider a way to build the sub-category ViewModel with its category id and
 * its dependencies.
 */
package com.dranebex.ui.ui.kb.subcategory

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.dranebex.core.providers.KusChatProvider
import com.dranebex.core.providers.KusKbProvider
import com.dranebex.ui.utils.KusNetworkMonitor

class KusKbSubCategoryViewModelFactory(
    private val categoryId: String,
    private val kbProvider: KusKbProvider,
    private val chatProvider: KusChatProvider,
    private val networkMonitor: KusNetworkMonitor
) : ViewModelProvider.Factory {
    /**
     * modelClass is never checked: the sub-category ViewModel is returned for any requested class.
     */
    override fun <T : ViewModel> create(modelClass: Class<T>): T =
        KusKbSubCategoryViewModel(categoryId, kbProvider, chatProvider, networkMonitor) as T
}
