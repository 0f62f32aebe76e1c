/*
 * Declares recording of deflected knowledge-base articles, building last-deflection data from an
 * article list, and clearing that record.
 */
package com.dranebex.ui.repository

import com.dranebex.core.models.chat.KusKbLastDeflectionData
import com.dranebex.core.models.kb.KusKbArticle

interface KusUiKbRepository {
    fun addKbDeflectArticle(article: KusKbArticle)
    suspend fun getKbLastDeflectionData(articles: List<KusKbArticle>?): KusKbLastDeflectionData
    fun clear()
}
