/*
 * Shows a chat error screen. If the arguments carry a "MISSING_PROPERTY" value, the image, title
 * and description are swapped for an invalid-property message; otherwise the layout's defaults
 * stay. The toolbar closes the activity, and the binding is cleared when the view is destroyed.
 */
package com.dranebex.ui.ui.kuserror

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.dranebex.ui.R
import com.dranebex.ui.databinding.KusFragmentErrorBinding

internal class KusErrorFragment : Fragment() {
    /**
     * Non-null only between onCreateView and onDestroyView.
     */
    private var _binding: KusFragmentErrorBinding? = null
    private val binding: KusFragmentErrorBinding
        get() = _binding!!

    @SuppressLint("VisibleForTests")
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Any toolbar menu item closes the chat
        binding.toolbar.setOnMenuItemClickListener {
            requireActivity().finish()
            true
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        super.onCreateView(inflater, container, savedInstanceState)
        _binding = KusFragmentErrorBinding.inflate(inflater, container, false)
        // Null arguments or a missing key give an empty string, so the layout's defaults are kept.
        val errorMessage = arguments?.get("MISSING_PROPERTY")?.toString().orEmpty()
        if (errorMessage.isNotEmpty()) {
            binding.errorImage.setImageResource(R.drawable.ic_kus_error_outline)
            binding.errorTitle.text = getString(R.string.kus_error_initializing_chat)
            // The argument's text is put into the string resource, so a value of "x" appears
            // inside the invalid-property message.
            binding.errorDescription.text = getString(R.string.kus_invalid_property, errorMessage)
        }
        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }
}
