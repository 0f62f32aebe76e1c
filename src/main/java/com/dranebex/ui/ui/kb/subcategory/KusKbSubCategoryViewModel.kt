/*
 * Loads one knowledge-base category and turns the result into screen state. Once created, the
 * ViewModel starts the fetch from init. The provider's result is stored in networkResult, and the
 * other LiveData values are all derived from it and from the network monitor: content, an empty
 * flag, an error flag and a reconnect event. Branding is read separately from the chat settings.
 */
package com.dranebex.ui.ui.kb.subcategory

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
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
import kotlinx.coroutines.launch
import java.util.Locale

internal class KusKbSubCategoryViewModel(
    private val categoryId: String,
    private val kbProvider: KusKbProvider,
    private val chatProvider: KusChatProvider,
    networkMonitor: KusNetworkMonitor
) : ViewModel() {

    private val networkResult = MutableLiveData<KusResult<KusKbCategory>>()
    private val _subCategoriesUiData = MediatorLiveData<SubCategoryUiData>()
    val subCategoriesUiData: LiveData<SubCategoryUiData> = _subCategoriesUiData
    val networkConnected = networkMonitor.observeNetworkState().map { it }
    /**
     * True only for a Success whose subcategories and articles are both null or empty, so Loading
     * and Error give false.
     */
    val noResult = networkResult.map {
        it is KusResult.Success && it.data.subcategories.isNullOrEmpty()
            .and(it.data.articles.isNullOrEmpty())
    }
    /**
     * Reports an error only while the device is connected, which leaves the offline case to
     * networkConnected.
     */
    val networkError = networkResult.combine(networkConnected) { result, connected ->
        connected && result is KusResult.Error
    }
    private val shouldReconnect = networkConnected.map { isConnected ->
        networkMonitor.shouldReconnect(isConnected)
    }
    /**
     * Wrapped in KusEvent so observers can treat a reconnect request as a single event.
     */
    val tryReconnect = shouldReconnect.combine(networkError) { isConnected, isError ->
        KusEvent(isConnected && isError)
    }
    val dranebexBranding = liveData {
        emit(
            chatProvider.getChatSettings().dataOrNull?.showBrandingIdentifier ?: true
        )
    }

    init {
        // Only Success replaces the content, so during Loading or after an Error the last loaded
        // data stays on screen.
        _subCategoriesUiData.addSource(networkResult) {
            if (it is KusResult.Success) {
                _subCategoriesUiData.value = SubCategoryUiData(
                    title = it.data.title,
                    categoryDescription = it.data.description,
                    articles = it.data.articles,
                    subCategories = it.data.subcategories
                )
            }
        }
        fetchCategoryById()
    }

    fun fetchCategoryById() {
        // Loading is set synchronously with value, which needs the main thread; the coroutine
        // result is delivered with postValue.
        networkResult.value = KusResult.Loading
        viewModelScope.launch {
            val result = kbProvider.fetchCategoryById(categoryId, Locale.getDefault())
            networkResult.postValue(result)
        }
    }
}
