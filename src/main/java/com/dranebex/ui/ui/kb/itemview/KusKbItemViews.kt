/*
 * Holds the row types for knowledge-base lists, each built on KusTextRowItemView with its own type
 * number: 101 for articles, 102 for categories and 103 for descriptions. Article and category rows
 * pass taps to the listener they were built with. The description row defines no click handler of
 * its own.
 */
package com.dranebex.ui.ui.kb.itemview

import com.dranebex.core.models.kb.KusKbArticle
import com.dranebex.core.models.kb.KusKbCategory
import com.dranebex.ui.adapters.KusTextRowItemView

interface KbArticleItemListener {
    fun onClick(article: KusKbArticle)
}

interface KbCategoryItemListener {
    fun onClick(category: KusKbCategory)
}

/** The description shown above a category's contents. */
data class KusKbCategoryDescription(val description: String)

internal class KusKbArticleItemView(private val listener: KbArticleItemListener) :
    KusTextRowItemView<KusKbArticle>(KusKbArticle::class.java, 101) {
    override fun title(model: KusKbArticle) = model.title
    override val onClick: (KusKbArticle) -> Unit = listener::onClick
}

internal class KusKbCategoryItemView(private val listener: KbCategoryItemListener) :
    KusTextRowItemView<KusKbCategory>(KusKbCategory::class.java, 102) {
    override fun title(model: KusKbCategory) = model.title
    /**
     * Category rows add the category's description as a second line.
     */
    override fun subtitle(model: KusKbCategory) = model.description
    override val onClick: (KusKbCategory) -> Unit = listener::onClick
}

/**
 * Only a title is overridden here, so this row shows the description text and adds no click
 * handling.
 */
internal class KusKbCategoryDescriptionItemView :
    KusTextRowItemView<KusKbCategoryDescription>(KusKbCategoryDescription::class.java, 103) {
    override fun title(model: KusKbCategoryDescription) = model.description
}
