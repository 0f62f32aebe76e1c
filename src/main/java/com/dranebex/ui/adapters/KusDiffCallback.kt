/*
 * Decides for DiffUtil whether two items are the same entry and whether their content is equal, by
 * passing each same-class pair to the binder registered for that exact class.
 */
package com.dranebex.ui.adapters

import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView

internal class KusDiffCallback(
    private val viewBinders: Map<Class<out Any>, KusItemView<Any, RecyclerView.ViewHolder>>
) : DiffUtil.ItemCallback<Any>() {

    override fun areItemsTheSame(oldItem: Any, newItem: Any): Boolean {
        // Items of different classes never match. A class with no registered binder also yields
        // false, so DiffUtil treats the item as replaced.
        return if (oldItem::class != newItem::class) {
            false
        } else {
            viewBinders[oldItem.javaClass]?.areItemsTheSame(oldItem, newItem) ?: false
        }
    }

    override fun areContentsTheSame(oldItem: Any, newItem: Any): Boolean {
        return if (oldItem::class != newItem::class) {
            false
        } else {
            viewBinders[oldItem.javaClass]?.areContentsTheSame(oldItem, newItem) ?: false
        }
    }
}
