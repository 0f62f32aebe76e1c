/*
 * Paging adapter that sends each item to the binder registered for its exact model class, and maps
 * each view type back to that binder to create, bind, detach and recycle holders. Diffing goes
 * through KusDiffCallback over the same binder map.
 */
package com.dranebex.ui.adapters.paging

import android.view.ViewGroup
import androidx.paging.PagingDataAdapter
import androidx.recyclerview.widget.RecyclerView
import com.dranebex.ui.adapters.KusDiffCallback
import com.dranebex.ui.adapters.KusItemView

internal class KusPagingAdapter private constructor(
    private val viewBinders: Map<Class<out Any>, KusItemView<Any, RecyclerView.ViewHolder>>
) : PagingDataAdapter<Any, RecyclerView.ViewHolder>(
    KusDiffCallback(viewBinders)
) {

    // Binders keyed by the view type they produce
    private val viewTypeToBinders = viewBinders.entries.associate { (_, view) ->
        view.feedItemType to view
    }

    /**
     * Throws NoSuchElementException for a view type that no binder reports.
     */
    private fun getViewBinder(viewType: Int) = viewTypeToBinders.getValue(viewType)

    /**
     * A null placeholder fails checkNotNull, and a class with no binder fails getValue. For
     * example, a Bar item whose binder reports type 2 returns 2.
     */
    override fun getItemViewType(position: Int): Int =
        viewBinders.getValue(checkNotNull(getItem(position))::class.java).feedItemType

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        getViewBinder(getItemViewType(position)).bindViewHolder(checkNotNull(getItem(position)), holder)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return getViewBinder(viewType).createViewHolder(parent)
    }

    override fun onViewDetachedFromWindow(holder: RecyclerView.ViewHolder) {
        getViewBinder(holder.itemViewType).onViewDetachedFromWindow(holder)
        super.onViewDetachedFromWindow(holder)
    }

    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        getViewBinder(holder.itemViewType).onViewRecycled(holder)
        super.onViewRecycled(holder)
    }

    companion object {

        /**
         * Arguments that are not KusItemView are silently dropped. If two binders share a model
         * class, the later one wins. Binders must report distinct feedItemType values, or the
         * view-type map keeps only the last one.
         */
        fun createInstance(vararg itemBinder: Any): KusPagingAdapter {
            return KusPagingAdapter(
                itemBinder.mapNotNull {
                    if (it is KusItemView<*, *>) {
                        @Suppress("UNCHECKED_CAST")
                        it.modelClass to it as KusItemView<Any, RecyclerView.ViewHolder>
                    } else {
                        null
                    }
                }.associate { (modelClass, view) -> modelClass to view }
            )
        }
    }
}
