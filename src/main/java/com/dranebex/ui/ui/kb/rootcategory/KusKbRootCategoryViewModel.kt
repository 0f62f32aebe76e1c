/*
 * Keeps one fetched root category in result and derives the screen's values from it. items and
 * noResult read result alone, and networkError combines it with connectivity. networkConnected and
 * tryReconnect come from the network monitor. fetchCategories sets Loading at once, then posts the
 * provider's answer from a coroutine scoped to the view model, and init runs it once.
 */
package com.dranebex.ui.ui.kb.rootcategory

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.liveData
import androidx.lifecycle.map
import androidx.lifecycle.viewModelScope
import com.dranebex.core.models.KusResult
import com.dranebex.core.models.kb.KusKbCategory
import com.dranebex.core.providers.KusChatProvider
import com.dranebex.core.providers.KusKbProvider
import com.dranebex.ui.model.KusEvent
import com.dranebex.ui.utils.KusNetworkMonitor
import com.dranebex.ui.utils.extensions.combine
import java.util.Locale
import kotlinx.coroutines.launch

/** The knowledge base's top level: the root category's sub-categories and articles. */
internal class KusKbRootCategoryViewModel(
    private val kbProvider: KusKbProvider,
    private val chatProvider: KusChatProvider,
    networkMonitor: KusNetworkMonitor,
) : ViewModel() {
    private val result = MutableLiveData<KusResult<KusKbCategory>>()

    /** The root's sub-categories, then its articles. */
    val items: LiveData<List<Any>> = result.map { it.dataOrNull?.let { root -> root.subcategories.orEmpty() + root.articles.orEmpty() } ?: emptyList() }
    val networkConnected: LiveData<Boolean> = networkMonitor.observeNetworkState().map { it }
    /**
     * True only for a successful load where both lists are null or empty.
     */
    val noResult: LiveData<Boolean> = result.map { it is KusResult.Success && it.data.subcategories.isNullOrEmpty() && it.data.articles.isNullOrEmpty() }
    /**
     * True only when connected and the latest result is an Error.
     */
    val networkError: LiveData<Boolean> = result.combine(networkConnected) { result, connected -> connected && result is KusResult.Error }
    /**
     * Each connectivity change asks the monitor whether to reconnect and wraps the answer in a new
     * event.
     */
    val tryReconnect: LiveData<KusEvent<Boolean>> = networkConnected.map { KusEvent(networkMonitor.shouldReconnect(it)) }
    /**
     * Branding shows by default, and is hidden only when the chat settings load and set
     * showBrandingIdentifier to false.
     */
    val dranebexBranding: LiveData<Boolean> = liveData { emit(chatProvider.getChatSettings().dataOrNull?.showBrandingIdentifier ?: true) }

    init {
        fetchCategories()
    }

    fun fetchCategories() {
        // Setting Loading right away empties items and clears noResult before the request starts.
        result.value = KusResult.Loading
        // The root category is requested under the ROOT id, with the device's default locale.
        viewModelScope.launch { result.postValue(kbProvider.fetchCategoryById(ROOT, Locale.getDefault())) }
    }

    companion object {
        /** The id under which the knowledge base serves its top level. */
        const val ROOT = "root"
    }
}
