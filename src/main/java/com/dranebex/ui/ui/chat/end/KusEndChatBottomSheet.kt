/*
 * Shows a bottom sheet that asks the user to confirm ending a conversation. onCreateView reads the
 * conversation id from the navigation arguments, builds the view model through
 * KusEndChatViewModelFactory and inflates the layout. onViewCreated wires the two buttons and
 * observes chatEndedEvent. The end button starts endChat, and the results it emits drive the
 * button label and the spinner. A result carrying true closes the sheet by navigating up, which is
 * also what cancel does.
 */
package com.dranebex.ui.ui.chat.end

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.findNavController
import androidx.navigation.fragment.navArgs
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.dranebex.core.DranebexCore
import com.dranebex.core.models.KusResult
import com.dranebex.ui.R
import com.dranebex.ui.databinding.KusBottomsheetEndChatBinding

internal class KusEndChatBottomSheet : BottomSheetDialogFragment() {
    private val safeArgs: KusEndChatBottomSheetArgs by navArgs()

    private lateinit var viewModel: KusEndChatViewModel
    private lateinit var viewModelFactory: KusEndChatViewModelFactory
    private lateinit var binding: KusBottomsheetEndChatBinding

    override fun getTheme(): Int {
        return R.style.KusAppTheme_BottomSheetDialog
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val conversationId = safeArgs.conversationId
        val chatProvider = DranebexCore.instance.kusChatProvider()

        viewModelFactory = KusEndChatViewModelFactory(conversationId, chatProvider)
        // Scoping the view model to this fragment keeps one instance across configuration changes,
        // so an endChat call already running continues after rotation.
        viewModel = ViewModelProvider(this, viewModelFactory).get(KusEndChatViewModel::class.java)

        binding = KusBottomsheetEndChatBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        binding.endChat.setOnClickListener {
            viewModel.endChat()
        }

        binding.cancel.setOnClickListener {
            closeBottomSheet()
        }

        // The spinner appears only when loading lasts over 1000 ms; a quicker result removes the
        // pending runnable, so short calls never show it.
        val handler = Handler(Looper.getMainLooper())
        val showSpinner = Runnable {
            binding.endChat.text = ""
            binding.loadingSpinner.visibility = View.VISIBLE
        }
        // Observing with viewLifecycleOwner means binding is touched only while the view exists;
        // the view model's initial Success(false) arrives first and only resets the button.
        viewModel.chatEndedEvent.observe(viewLifecycleOwner) {
            if (it is KusResult.Loading) {
                handler.postDelayed(showSpinner, 1000)
            } else {
                // Any non-loading result cancels a pending spinner, restores the button label and
                // hides the spinner.
                handler.removeCallbacks(showSpinner)
                binding.endChat.text = requireContext().getString(R.string.kus_end_chat)
                binding.loadingSpinner.visibility = View.GONE
            }

            // Only a result whose data equals true closes the sheet; Loading and false results
            // leave it open.
            if (it.dataOrNull == true) {
                closeBottomSheet()
            }
        }
    }

    private fun closeBottomSheet() {
        findNavController().navigateUp()
    }
}
