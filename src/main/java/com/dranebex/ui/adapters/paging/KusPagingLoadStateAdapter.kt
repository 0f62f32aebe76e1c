/*
 * Footer adapter for the paging load state: every holder it creates shares one retry callback, and
 * binding just passes the current LoadState to the holder.
 */
package com.dranebex.ui.adapters.paging

import android.view.ViewGroup
import androidx.paging.LoadState
import androidx.paging.LoadStateAdapter

internal class KusPagingLoadStateAdapter(
    private val retry: () -> Unit
) : LoadStateAdapter<KusPagingLoadStateViewHolder>() {

    override fun onBindViewHolder(holder: KusPagingLoadStateViewHolder, loadState: LoadState) {
        holder.bind(loadState)
    }

    override fun onCreateViewHolder(parent: ViewGroup, loadState: LoadState) =
        KusPagingLoadStateViewHolder.create(parent, retry)
}
