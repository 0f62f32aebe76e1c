/*
 * Inflates one checkbox row of a satisfaction form and binds a KusUICsatCheckboxOption to it. from
 * inflates with the parent's context but does not attach the view, because RecyclerView attaches
 * it. bind sets the enabled state, the label and the checked state first, and only then installs
 * the listener that reports toggles to KusCsatCheckboxQuestionListener.
 */
package com.dranebex.ui.ui.chat.csat.itemview

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.dranebex.ui.databinding.KusItemCsatCheckboxOptionBinding

class KusSatisfactionCheckboxItemViewHolder private constructor(
    val binding: KusItemCsatCheckboxOptionBinding
) : RecyclerView.ViewHolder(binding.root) {

    companion object {
        fun from(parent: ViewGroup): KusSatisfactionCheckboxItemViewHolder {
            val layoutInflater = LayoutInflater.from(parent.context)
            val binding = KusItemCsatCheckboxOptionBinding.inflate(layoutInflater, parent, false)

            return KusSatisfactionCheckboxItemViewHolder(binding)
        }
    }

    fun bind(
        data: KusUICsatCheckboxOption,
        clickListener: KusCsatCheckboxQuestionListener
    ) {
        // Locked options can't be toggled
        binding.checkbox.isEnabled = !data.isLocked

        // Set optionName
        binding.checkbox.text = data.value

        // Set isSelected, without telling the listener of the option bound before
        binding.checkbox.setOnCheckedChangeListener(null)
        binding.checkbox.isChecked = data.isChecked

        // A new listener is made on each bind and captures this data, so a recycled row reports
        // the option it now shows, with its question id, value and raw value.
        binding.checkbox.setOnCheckedChangeListener { _, isChecked ->
            clickListener.onOptionSelected(
                data.questionId,
                data.value,
                data.rawValue,
                isChecked
            )
        }
    }
}
