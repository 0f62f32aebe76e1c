/*
 * Holds one checkbox choice: its question, label, raw value, checked and locked flags.
 */
package com.dranebex.ui.ui.chat.csat.itemview

data class KusUICsatCheckboxOption(
    val questionId: String,
    val value: String,
    val rawValue: String?,
    val isChecked: Boolean,
    val isLocked: Boolean
)
