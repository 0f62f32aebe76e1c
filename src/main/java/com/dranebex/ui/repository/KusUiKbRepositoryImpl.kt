/*
 * Keeps an in-memory set of deflected article ids and turns an article list into last-deflection
 * data that marks each article visited or not. Ids enter through addKbDeflectArticle, are checked
 * by getKbLastDeflectionData on the injected dispatcher, and are all dropped by clear.
 */
package com.dranebex.ui.repository

import com.dranebex.core.models.chat.KusKbLastDeflectionArticleVisitedData
import com.dranebex.core.models.chat.KusKbLastDeflectionData
import com.dranebex.core.models.kb.KusKbArticle
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class KusUiKbRepositoryImpl(
    private val defaultDispatcher: CoroutineDispatcher = Dispatchers.Default,
    /**
     * Set of deflected articles' id.
     */
    private val kbDeflectArticles: MutableSet<String> = mutableSetOf()
) : KusUiKbRepository {

    override fun addKbDeflectArticle(article: KusKbArticle) {
        // Because this is a set, adding the same article twice keeps one entry.
        kbDeflectArticles.add(article.articleId ?: "")
    }

    override suspend fun getKbLastDeflectionData(articles: List<KusKbArticle>?): KusKbLastDeflectionData =
        withContext(defaultDispatcher) {
            // visited is 1 for an id in the set and 0 otherwise; the slug joins kbUrl, lang, slug
            // and hash, so K, en, reset and a1 give K/en/reset-a1.
            val kbLastDeflectionData = articles?.map {
                KusKbLastDeflectionArticleVisitedData(
                    visited = if (kbDeflectArticles.contains(it.articleId)) 1 else 0,
                    articleId = it.articleId ?: "",
                    articleRawId = it.id,
                    articleLangCode = it.lang,
                    articleTitle = it.title,
                    articleSlug = "${it.kbUrl}/${it.lang}/${it.slug}-${it.hash}"
                )
            }?.toMutableList()
            // A null articles argument gives an empty article list rather than null.
            KusKbLastDeflectionData(
                articles = kbLastDeflectionData ?: arrayListOf()
            )
        }

    override fun clear() {
        kbDeflectArticles.clear()
    }
}
