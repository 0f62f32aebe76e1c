package com.dranebex.ui.adapters

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.dranebex.ui.databinding.KusItemTextRowBinding
import com.dranebex.ui.utils.extensions.remove
import com.dranebex.ui.utils.extensions.show

/** A row of text (a title, and a second line where there is one) for items of class [M]. */
internal abstract class KusTextRowItemView<M : Any>(
    modelClass: Class<M>,
    override val feedItemType: Int,
) : KusItemView<M, KusTextRowViewHolder>(modelClass) {

    abstract fun title(model: M): CharSequence?

    open fun subtitle(model: M): CharSequence? = null

    /** What a tap on the row does; rows without it are not clickable. */
    open val onClick: ((M) -> Unit)? = null

    override fun bindViewHolder(model: M, viewHolder: KusTextRowViewHolder) {
        with(viewHolder.binding) {
            title.text = title(model)
            val second = subtitle(model)
            subtitle.text = second
            if (second.isNullOrEmpty()) subtitle.remove() else subtitle.show()
            val click = onClick
            root.isClickable = click != null
            root.setOnClickListener(click?.let { { _ -> it(model) } })
        }
    }

    override fun createViewHolder(parent: ViewGroup) =
        KusTextRowViewHolder(KusItemTextRowBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun areItemsTheSame(oldItem: M, newItem: M) = oldItem == newItem

    override fun areContentsTheSame(oldItem: M, newItem: M) = oldItem == newItem
}

internal class KusTextRowViewHolder(val binding: KusItemTextRowBinding) : RecyclerView.ViewHolder(binding.root)
