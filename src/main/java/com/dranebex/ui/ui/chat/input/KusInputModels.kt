package com.dranebex.ui.ui.chat.input

import android.content.Intent
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.dranebex.ui.adapters.KusItemView
import com.dranebex.ui.databinding.KusItemDocumentThumbnailBinding
import com.dranebex.ui.model.KusThumbnailFile

/** Attachments of one message may add up to 10 MB. */
const val MAX_ATTACHMENT_SIZE = 10L * 1024 * 1024

/** A permission the chat input needs the screen to ask for, and the code its answer comes back with. */
data class KusRequestPermission(val permission: String, val requestCode: Int)

/** An activity the chat input needs the screen to start for a result (camera, file picker). */
data class KusStartIntent(val intent: Intent, val requestCode: Int)

interface ThumbnailClickListener {
    fun removeClicked(thumbnailFile: KusThumbnailFile)
}

internal class KusDocumentThumbnailItemViewHolder private constructor(
    private val binding: KusItemDocumentThumbnailBinding,
) : RecyclerView.ViewHolder(binding.root) {

    fun bind(document: KusThumbnailFile, clickListener: ThumbnailClickListener) {
        binding.fileName.text = document.name
        binding.remove.setOnClickListener { clickListener.removeClicked(document) }
    }

    companion object {
        fun from(parent: ViewGroup) = KusDocumentThumbnailItemViewHolder(
            KusItemDocumentThumbnailBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        )
    }
}

/** A picked picture waiting to be sent, shown by its name with a remove button. */
internal class KusImageThumbnailItemView(private val clickListener: ThumbnailClickListener) :
    KusItemView<KusThumbnailFile.Image, KusDocumentThumbnailItemViewHolder>(KusThumbnailFile.Image::class.java) {
    override val feedItemType = 106

    override fun bindViewHolder(model: KusThumbnailFile.Image, viewHolder: KusDocumentThumbnailItemViewHolder) =
        viewHolder.bind(model, clickListener)

    override fun createViewHolder(parent: ViewGroup) = KusDocumentThumbnailItemViewHolder.from(parent)

    override fun areItemsTheSame(oldItem: KusThumbnailFile.Image, newItem: KusThumbnailFile.Image) = oldItem.uri == newItem.uri

    override fun areContentsTheSame(oldItem: KusThumbnailFile.Image, newItem: KusThumbnailFile.Image) = oldItem == newItem
}
