/*
 * Shows document attachments in the KusAdapter thumbnail list: it creates holders with
 * KusDocumentThumbnailItemViewHolder.from and binds each document with the shared remove listener.
 * For diffing, two items count as the same when their uri matches and as unchanged only when they
 * are fully equal.
 */
package com.dranebex.ui.ui.chat.input

import android.view.ViewGroup
import com.dranebex.ui.R
import com.dranebex.ui.adapters.KusItemView
import com.dranebex.ui.model.KusThumbnailFile

internal class KusDocumentThumbnailItemView(
    private val clickListener: ThumbnailClickListener
) : KusItemView<KusThumbnailFile.Document, KusDocumentThumbnailItemViewHolder>(
    KusThumbnailFile.Document::class.java
) {
    override fun bindViewHolder(
        model: KusThumbnailFile.Document,
        viewHolder: KusDocumentThumbnailItemViewHolder
    ) {
        viewHolder.bind(document = model, clickListener = clickListener)
    }

    override fun createViewHolder(parent: ViewGroup): KusDocumentThumbnailItemViewHolder {
        return KusDocumentThumbnailItemViewHolder.from(parent)
    }

    override val feedItemType: Int = R.layout.kus_item_document_thumbnail

    override fun areItemsTheSame(
        oldItem: KusThumbnailFile.Document,
        newItem: KusThumbnailFile.Document
    ): Boolean {
        // The uri identifies an attachment, so a document whose other fields change is updated in
        // place rather than replaced.
        return oldItem.uri == newItem.uri
    }

    override fun areContentsTheSame(
        oldItem: KusThumbnailFile.Document,
        newItem: KusThumbnailFile.Document
    ): Boolean {
        return oldItem == newItem
    }
}
