/*
 * Footer row that reflects a paging LoadState, with a progress bar while loading and an error
 * message and retry button on failure. Holders are built through create, which inflates the footer
 * layout.
 */
package com.dranebex.ui.adapters.paging

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.paging.LoadState
import androidx.recyclerview.widget.RecyclerView
import com.dranebex.ui.R
import com.dranebex.ui.databinding.KusItemPagingFooterBinding

internal class KusPagingLoadStateViewHolder constructor(
    private val binding: KusItemPagingFooterBinding,
    retry: () -> Unit
) : RecyclerView.ViewHolder(binding.root) {

    init {
        // The listener is set once per holder, so rebinding never adds another one.
        binding.retryButton.setOnClickListener { retry.invoke() }
    }

    fun bind(loadState: LoadState) {
        if (loadState is LoadState.Error) {
            // The text is written only on Error. On other states the old text stays but is hidden
            // below. The localized message may be null.
            binding.errorMsg.text = loadState.error.localizedMessage
        }
        // Loading shows the progress bar; only an Error shows the retry button and message.
        with(binding) {
            progressBar.visibility = if (loadState is LoadState.Loading) View.VISIBLE else View.GONE
            retryButton.visibility = if (loadState is LoadState.Error) View.VISIBLE else View.GONE
            errorMsg.visibility = if (loadState is LoadState.Error) View.VISIBLE else View.GONE
        }
    }

    companion object {

        fun create(parent: ViewGroup, retry: () -> Unit): KusPagingLoadStateViewHolder {
            // The view is inflated with attachToRoot false because RecyclerView attaches holder
            // views itself.
            return KusPagingLoadStateViewHolder(
                binding = KusItemPagingFooterBinding.bind(
                    LayoutInflater.from(parent.context)
                        .inflate(R.layout.kus_item_paging_footer, parent, false)
                ),
                retry = retry
            )
        }
    }
}
