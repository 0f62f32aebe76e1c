/*
 * Serves knowledge base content: settings, categories, articles and search. Each method makes one
 * REST call through call, so failures come back logged as KusResult.Error. Locales are turned into
 * the server's language value by formattedLanguage.
 */
package com.dranebex.core.providers

import com.dranebex.core.DranebexCore
import com.dranebex.core.models.KusResult
import com.dranebex.core.models.kb.KusKbArticle
import com.dranebex.core.models.kb.KusKbCategory
import com.dranebex.core.models.kb.KusKnowledgeBaseConfig
import com.dranebex.core.network.api.KusClientChatApi
import com.dranebex.core.utils.extensions.formattedLanguage
import java.util.Locale

/** The knowledge base: its settings, categories, articles and search. */
class KusKbProvider internal constructor(private val service: KusClientChatApi) {

    suspend fun getKnowledgeBaseSettings(): KusResult<KusKnowledgeBaseConfig> =
        call("fetching knowledge base settings") { service.getKnowledgeBaseSettings() }

    suspend fun fetchCategoryById(categoryId: String, locale: Locale): KusResult<KusKbCategory> =
        call("fetching category $categoryId") { service.getKbCategory(categoryId, locale.formattedLanguage()) }

    /**
     * The default knowledgeBaseId is read from the SDK options at each call, so it follows changes
     * to those options.
     */
    suspend fun getArticleById(id: String, locale: Locale, knowledgeBaseId: String? = DranebexCore.dranebexOptions?.knowledgeBaseId): KusResult<KusKbArticle> =
        call("fetching article $id") { service.getKbArticle(id, locale.formattedLanguage(), knowledgeBaseId) }

    /**
     * Pages start at 1 by default. A page without data gives an empty list.
     */
    suspend fun searchArticles(term: String, page: Int = 1, pageSize: Int = 20, locale: Locale = Locale.getDefault()): KusResult<List<KusKbArticle>> =
        call("searching articles") { service.searchKbArticles(term, page, pageSize, locale.formattedLanguage()).data.orEmpty() }
}
