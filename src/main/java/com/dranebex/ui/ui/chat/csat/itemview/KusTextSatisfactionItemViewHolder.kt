/*
 * Binds one free-text question of a satisfaction form to a reusable row made of a prompt label and
 * a feedback field. bind has to detach the watcher saved in textWatcher before it writes the
 * stored answer, so that setText does not send that value back through onTextChanged. It then
 * either disables the field and stops, or attaches a new watcher that forwards each edit together
 * with the bound template.
 */
package com.dranebex.ui.ui.chat.csat.itemview

import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.core.widget.addTextChangedListener
import androidx.recyclerview.widget.RecyclerView
import com.dranebex.ui.databinding.KusItemCsatTextQuestionBinding
import com.dranebex.ui.model.KusUICsatTextTemplate

class KusTextSatisfactionItemViewHolder private constructor(
    val binding: KusItemCsatTextQuestionBinding
) : RecyclerView.ViewHolder(binding.root) {
    /**
     * Holds the watcher added by the latest enabled bind, so the next bind can detach it.
     */
    private var textWatcher: TextWatcher? = null

    companion object {
        fun from(parent: ViewGroup): KusTextSatisfactionItemViewHolder {
            val layoutInflater = LayoutInflater.from(parent.context)
            val binding = KusItemCsatTextQuestionBinding.inflate(layoutInflater, parent, false)

            return KusTextSatisfactionItemViewHolder(binding)
        }
    }

    fun bind(
        data: KusUICsatTextTemplate,
        clickListener: KusCsatTextQuestionListener,
        disabled: Boolean,
    ) {
        // Required questions get a trailing asterisk, e.g. a prompt "Comments" becomes
        // "Comments*".
        binding.prompt.text = "${data.prompt}${if (data.isRequired) "*" else ""}"
        // The question bound before stops hearing this field.
        binding.feedback.removeTextChangedListener(textWatcher)

        binding.feedback.setText(data.value)
        // Places the cursor after the restored text; a null value puts it at position 0.
        binding.feedback.setSelection(data.value?.length ?: 0)

        // A disabled field gets no watcher, so it reports no edits.
        if (disabled) {
            binding.feedback.isEnabled = false
            return
        } else {
            binding.feedback.isEnabled = true
        }

        // afterTextChanged runs after each edit and passes this bind's template; null text is
        // passed on as null.
        textWatcher = binding.feedback.addTextChangedListener(
            afterTextChanged = { text -> clickListener.onTextChanged(data, text?.toString()) }
        )
    }
}
