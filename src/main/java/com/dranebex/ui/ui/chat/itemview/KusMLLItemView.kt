package com.dranebex.ui.ui.chat.itemview

import com.dranebex.core.models.chat.KusMLLChild
import com.dranebex.ui.adapters.KusTextRowItemView

interface MLLClickListener {
    fun mllClicked(data: KusMLLChild)
}

/** One choice of a multi-level list; one with children leads a level down. */
internal class KusMLLItemView(private val listener: MLLClickListener) :
    KusTextRowItemView<KusMLLChild>(KusMLLChild::class.java, 105) {
    override fun title(model: KusMLLChild) = model.displayName + if (model.children.isNullOrEmpty()) "" else "  ›"
    override val onClick: (KusMLLChild) -> Unit = listener::mllClicked
}
