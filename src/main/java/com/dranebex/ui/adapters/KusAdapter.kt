package com.dranebex.ui.adapters

import android.view.ViewGroup
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView

/** A list of items of several kinds, each shown by the KusItemView registered for its class. */
internal class KusAdapter private constructor(
    private val viewBinders: Map<Class<out Any>, KusItemView<Any, RecyclerView.ViewHolder>>
) : ListAdapter<Any, RecyclerView.ViewHolder>(KusDiffCallback(viewBinders)) {

    private val viewTypeToBinders = viewBinders.values.associateBy { it.feedItemType }

    override fun getItemViewType(position: Int): Int = viewBinders.getValue(getItem(position)::class.java).feedItemType

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        viewTypeToBinders.getValue(viewType).createViewHolder(parent)

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) =
        viewTypeToBinders.getValue(getItemViewType(position)).bindViewHolder(getItem(position), holder)

    override fun onViewDetachedFromWindow(holder: RecyclerView.ViewHolder) {
        viewTypeToBinders[holder.itemViewType]?.onViewDetachedFromWindow(holder)
        super.onViewDetachedFromWindow(holder)
    }

    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        viewTypeToBinders[holder.itemViewType]?.onViewRecycled(holder)
        super.onViewRecycled(holder)
    }

    companion object {
        @Suppress("UNCHECKED_CAST")
        fun createInstance(vararg itemViews: Any) = KusAdapter(
            itemViews.filterIsInstance<KusItemView<*, *>>()
                .associate { it.modelClass to it as KusItemView<Any, RecyclerView.ViewHolder> }
        )
    }
}
