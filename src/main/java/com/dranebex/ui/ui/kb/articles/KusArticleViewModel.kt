/*
 * Loads one knowledge-base article and exposes it as UI state. openArticleById starts two
 * independent coroutines: one stores successful KB settings in kbConfig, and the other stores the
 * article result in _article. The article and loadingError values are both derived from _article,
 * so they change together. openInBrowser reads the mapped article, so it expects a Success to be
 * present already.
 */
package com.dranebex.ui.ui.kb.articles

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.map
import androidx.lifecycle.viewModelScope
import com.dranebex.core.DranebexCore
import com.dranebex.core.models.KusResult
import com.dranebex.core.models.kb.KusKbArticle
import com.dranebex.core.models.kb.KusKnowledgeBaseConfig
import com.dranebex.core.providers.KusKbProvider
import com.dranebex.ui.Dranebex
import com.dranebex.ui.model.KusEvent
import com.dranebex.ui.model.KusUIKbArticle
import com.dranebex.ui.model.asUIModel
import kotlinx.coroutines.launch
import java.util.Locale

internal class KusArticleViewModel(
    private val kbProvider: KusKbProvider,
    private val knowledgeBaseId: String?,
) : ViewModel() {

    /**
     * Raw provider result, and the only source for both article and loadingError.
     */
    private val _article = MutableLiveData<KusResult<KusKbArticle>>()

    /**
     * Every non-Success result, Error included, appears here as Loading, so failures can only be
     * seen through loadingError.
     */
    val article: LiveData<KusResult<KusUIKbArticle>> =
        _article.map {
            when (it) {
                is KusResult.Success -> {
                    // The host domain is read but the embed URL always uses the KB base URL
                    Dranebex.dranebexOptions?.hostDomain
                    val kbUrl = DranebexCore.kbBaseUrl()
                    KusResult.Success(
                        it.data.asUIModel(articleUrl = "$kbUrl/${it.data.lang}/embed/articles/${it.data.slug}-${it.data.hash}")
                    )
                }

                else -> KusResult.Loading
            }
        }

    private val kbConfig = MutableLiveData<KusResult<KusKnowledgeBaseConfig>>()

    /**
     * True only for Error. Loading and Success both map to false.
     */
    val loadingError = _article.map { it is KusResult.Error }

    private val _openInBrowserEvent = MutableLiveData<KusEvent<String>>()
    val openInBrowserEvent: LiveData<KusEvent<String>> = _openInBrowserEvent

    private val _closeEvent = MutableLiveData<KusEvent<Boolean>>()
    val closeEvent: LiveData<KusEvent<Boolean>> = _closeEvent

    fun openArticleById(id: String) {
        // Runs at the same time as the article fetch. A failed settings result is dropped and
        // leaves kbConfig unchanged.
        viewModelScope.launch {
            val kbSettings = kbProvider.getKnowledgeBaseSettings()
            if (kbSettings is KusResult.Success) {
                kbConfig.value = kbSettings
            }
        }
        viewModelScope.launch {
            val kbResult =
                kbProvider.getArticleById(
                    id = id,
                    locale = Locale.getDefault(),
                    knowledgeBaseId = knowledgeBaseId,
                )
            // The result is stored whether it succeeded or failed. Assigning value directly works
            // because viewModelScope runs on the main dispatcher.
            _article.value = kbResult
        }
    }

    internal fun openInBrowser() {
        viewModelScope.launch {
            val kbSettings = kbProvider.getKnowledgeBaseSettings()
            val baseUrl = kbSettings?.dataOrNull?.domain?.let { "https://${it.domainName}" } ?: DranebexCore.kbBaseUrl()
            // Unlike the embed URL in article, this path has no embed/articles segment.
            val articleUrl = "$baseUrl/${article.value?.dataOrNull?.lang}/${article.value?.dataOrNull?.slug}-${article.value?.dataOrNull?.hash}"
            _openInBrowserEvent.value = KusEvent(articleUrl)
        }
    }
}
