/*
 * Base binder for one model class: subclasses supply the DiffUtil rules, a view type id, holder
 * creation and binding, and the detach and recycle hooks do nothing by default.
 */
package com.dranebex.ui.adapters

import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView

internal abstract class KusItemView<M : Any, VH : RecyclerView.ViewHolder>(
    val modelClass: Class<out M>
) : DiffUtil.ItemCallback<M>() {

    abstract val feedItemType: Int

    abstract fun bindViewHolder(model: M, viewHolder: VH)

    abstract fun createViewHolder(parent: ViewGroup): VH

    open fun onViewDetachedFromWindow(viewHolder: VH) = Unit

    open fun onViewRecycled(viewHolder: VH) = Unit
}
