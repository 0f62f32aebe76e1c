/*
 * Shows a bottom sheet that lets the user walk down a tree of KusMLLChild nodes and hands the
 * chosen leaf back to the screen that opened it. onCreateView builds the view model from the
 * navigation argument. onViewCreated wires the list, the back and close buttons, and observers for
 * title, back visibility, children and the submit event. A row tap goes to viewModel.addChild,
 * which either descends a level or emits a selection, and that selection reaches closeBottomSheet,
 * which stores it on the previous back stack entry and pops the sheet.
 */
package com.dranebex.ui.ui.chat.mll

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.findNavController
import androidx.navigation.fragment.navArgs
import androidx.recyclerview.widget.DividerItemDecoration
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.dranebex.core.models.chat.KusMLLChild
import com.dranebex.core.models.chat.KusMllSelection
import com.dranebex.ui.R
import com.dranebex.ui.adapters.KusAdapter
import com.dranebex.ui.databinding.KusBottomsheetMllBinding
import com.dranebex.ui.model.KusEventObserver
import com.dranebex.ui.ui.chat.itemview.KusMLLItemView
import com.dranebex.ui.ui.chat.itemview.MLLClickListener
import com.dranebex.ui.utils.extensions.hide
import com.dranebex.ui.utils.extensions.hideKeyboard
import com.dranebex.ui.utils.extensions.show

internal class KusMLLBottomSheet : BottomSheetDialogFragment() {

    private val safeArgs: KusMLLBottomSheetArgs by navArgs()

    private lateinit var viewModelFactory: KusMLLChatViewModelFactory
    private lateinit var viewModel: KusMLLChatViewModel

    private lateinit var binding: KusBottomsheetMllBinding
    private lateinit var adapter: KusAdapter

    override fun getTheme() = R.style.KusAppTheme_BottomSheetDialog

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // The factory passes in the root node, but ViewModelProvider scoped to this fragment
        // returns the existing view model when the view is recreated, so the navigation stack
        // survives and the argument only matters the first time.
        viewModelFactory = KusMLLChatViewModelFactory(safeArgs.mllChild)
        viewModel = ViewModelProvider(this, viewModelFactory)[KusMLLChatViewModel::class.java]

        binding = KusBottomsheetMllBinding.inflate(inflater, container, false)

        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // This must run before the children observer below is added, because LiveData delivers its
        // current value on observe and the lateinit adapter would not yet exist.
        setupAdapter()

        binding.back.setOnClickListener {
            // removeChild does nothing at the root, so back never leaves the first level.
            viewModel.removeChild()
        }

        binding.close.setOnClickListener {
            // Passing null closes the sheet without writing any result for the previous screen.
            closeBottomSheet(binding.root, null)
        }

        viewModel.title.observe(viewLifecycleOwner) { title ->
            binding.title.text = title
        }

        viewModel.showBackButton.observe(viewLifecycleOwner) { showBackButton ->
            if (showBackButton) {
                binding.back.show()
            } else {
                binding.back.hide()
            }
        }

        viewModel.children.observe(viewLifecycleOwner) { children ->
            if (!children.isNullOrEmpty()) adapter.submitList(children)
        }

        // If the root node itself has no children, the view model set this event in its init, so
        // it fires as soon as it is observed and the sheet closes at once.
        viewModel.mllSubmitEvent.observe(
            viewLifecycleOwner,
            KusEventObserver { data: KusMllSelection ->
                closeBottomSheet(binding.root, data)
            }
        )
    }

    /**
     * Row taps go straight to the view model, which decides between descending and submitting.
     */
    private val mllClickListener = object : MLLClickListener {
        override fun mllClicked(data: KusMLLChild) {
            viewModel.addChild(data)
        }
    }

    // Hands the selection back to the previous destination before closing
    private fun closeBottomSheet(view: View, data: KusMllSelection?) {
        view.hideKeyboard()
        val navController = findNavController()
        if (data != null) {
            // The previous destination must read the same "mllSelection" key; if there is no
            // previous entry the result is dropped, but the pop below still happens.
            navController.previousBackStackEntry?.savedStateHandle?.set("mllSelection", data)
        }
        navController.popBackStack()
    }

    private fun setupAdapter() {
        adapter = KusAdapter.createInstance(
            KusMLLItemView(mllClickListener)

        )

        binding.rvMll.adapter = adapter
        // Each call adds one more divider, which is harmless here because every view creation
        // inflates a new RecyclerView.
        binding.rvMll.addItemDecoration(DividerItemDecoration(context, DividerItemDecoration.VERTICAL))
    }
}
