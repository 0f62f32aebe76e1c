package com.dranebex.ui.ui.chat.csat.itemview

import com.dranebex.ui.model.KusUICsatTextTemplate

/** Told when a checkbox option of a satisfaction question is ticked or cleared. */
interface KusCsatCheckboxQuestionListener {
    fun onOptionSelected(questionId: String, value: String, rawValue: String?, isChecked: Boolean)
}

/** Told when the answer to a text question of the satisfaction form changes. */
interface KusCsatTextQuestionListener {
    fun onTextChanged(question: KusUICsatTextTemplate, text: String?)
}
