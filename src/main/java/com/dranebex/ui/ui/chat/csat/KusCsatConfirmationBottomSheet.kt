/*
 * Shows a confirmation bottom sheet in the library's bottom-sheet dialog theme. Its only action is
 * a done button that closes the sheet.
 */
package com.dranebex.ui.ui.chat.csat

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.dranebex.ui.R
import com.dranebex.ui.databinding.KusBottomsheetCsatConfirmationBinding

internal class KusCsatConfirmationBottomSheet:
    BottomSheetDialogFragment() {
    /**
     * Assigned in onCreateView, which the fragment framework calls before onViewCreated, so the
     * click listener can use it there.
     */
    private lateinit var binding: KusBottomsheetCsatConfirmationBinding

    override fun getTheme(): Int {
        return R.style.KusAppTheme_BottomSheetDialog
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = KusBottomsheetCsatConfirmationBinding.inflate(
            inflater,
            container,
            false
        )
        return binding.root
    }

    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?
    ) {
        super.onViewCreated(view, savedInstanceState)
        // Dismissing closes only this sheet and does not touch the survey's view model.
        binding.doneButton.setOnClickListener {
            this.dismiss()
        }
    }

}
