/*
 * Holds knowledge-base search state for a screen. search() posts Loading, then the provider's
 * result for the default locale, into one LiveData. The article list, empty flag and error flag
 * are all derived from that LiveData. Network state from the monitor also feeds the error flag and
 * a reconnect event.
 */
package com.dranebex.ui.ui.kb.search

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.map
import androidx.lifecycle.viewModelScope
import com.dranebex.core.models.KusResult
import com.dranebex.core.models.kb.KusKbArticle
import com.dranebex.core.providers.KusKbProvider
import com.dranebex.ui.model.KusEvent
import com.dranebex.ui.utils.KusNetworkMonitor
import com.dranebex.ui.utils.extensions.combine
import kotlinx.coroutines.launch
import java.net.UnknownHostException
import java.util.Locale

internal class KusKbSearchViewModel(
    private val kbProvider: KusKbProvider,
    networkMonitor: KusNetworkMonitor,
) : ViewModel() {

    private val searchResult = MutableLiveData<KusResult<List<KusKbArticle>>>()

    /**
     * Loading and Error both map to null, so the list clears while a search runs.
     */
    val articles = searchResult.map { result ->
        if (result is KusResult.Success) {
            result.value
        } else {
            null
        }
    }

    val networkConnected = networkMonitor.observeNetworkState().map { it }

    /**
     * Loading and failures give false, which keeps "no results" apart from errors.
     */
    val noResult = searchResult.map { it is KusResult.Success && it.value.isEmpty() }

    /**
     * True only while connected, after an UnknownHostException failure, with no articles currently
     * held.
     */
    val networkError = searchResult.combine(networkConnected) { result, isConnected ->
        isConnected && result is KusResult.Error && (result.exception is UnknownHostException) && articles.value.isNullOrEmpty()
    }

    private val shouldReconnect = networkConnected.map { networkMonitor.shouldReconnect(it) }

    /**
     * Pairs the monitor's reconnect decision with the network error flag inside a KusEvent.
     */
    val tryReconnect = shouldReconnect.combine(networkError) { shouldReconnect, networkError ->
        KusEvent(shouldReconnect && networkError)
    }

    /**
     * Loading is set at once on the caller's thread, and the final result arrives later through
     * postValue.
     */
    fun search(term: String) {
        // Send loading result for display progress
        searchResult.value = KusResult.Loading
        // Launch search
        viewModelScope.launch {
            val locale = Locale.getDefault()

            val result = kbProvider.searchArticles(term,
                page = 1,
                pageSize = 101,
                locale = locale
            )
            searchResult.postValue(result)
        }
    }
}
