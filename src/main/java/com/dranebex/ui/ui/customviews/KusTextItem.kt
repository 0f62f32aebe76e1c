package com.dranebex.ui.ui.customviews

import com.dranebex.ui.adapters.KusTextRowItemView

/** A plain line of text in a list. */
data class KusTextItem(val text: String)

internal class KusTextItemView : KusTextRowItemView<KusTextItem>(KusTextItem::class.java, 104) {
    override fun title(model: KusTextItem) = model.text
}
