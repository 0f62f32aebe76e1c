/*
 * Shows either a "chat disabled" message or, when the chat availability check fails, a no-network
 * view with a retry button. onCreateView inflates the binding and onDestroyView clears it, so the
 * binding is only usable between those two calls. onActivityCreated wires the toolbar and starts
 * the availability check on the view's lifecycle scope. Retry starts the chat provider's init in
 * the background and recreates the activity.
 */
package com.dranebex.ui.ui.kusdisabled

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.dranebex.core.DranebexCore
import com.dranebex.core.models.KusChatAvailability
import com.dranebex.core.models.KusResult
import com.dranebex.core.providers.KusChatProvider
import com.dranebex.ui.databinding.KusFragmentDisabledBinding
import com.dranebex.ui.utils.extensions.remove
import com.dranebex.ui.utils.extensions.show
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

internal class KusDisabledFragment : Fragment() {
    /**
     * Holds the view binding only while the view exists; it is null before onCreateView and after
     * onDestroyView.
     */
    private var _binding: KusFragmentDisabledBinding? = null
    private val binding: KusFragmentDisabledBinding
        get() = _binding!!
    private val chatProvider = DranebexCore.instance.kusChatProvider()

    private fun retryClicked() {
        // init runs in the background and is not awaited; the activity is recreated right away,
        // while init may still be running.
        GlobalScope.launch {
            chatProvider.init()
        }
        requireActivity().recreate()
    }

    @SuppressLint("VisibleForTests")
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Any toolbar menu item closes the chat
        binding.toolbar.setOnMenuItemClickListener {
            requireActivity().finish()
            true
        }
        // An Error result shows the no-network view with a retry button, hiding the disabled
        // message. The request is tied to the view, so it ends when the view is destroyed.
        viewLifecycleOwner.lifecycleScope.launch {
            when (val chatAvailable = chatProvider.isChatAvailable()) {
                is KusResult.Error -> {
                    binding.noNetworkView.root.show()
                    binding.chatDisabled.root.remove()
                    binding.noNetworkView.retryConversation.setOnClickListener { retryClicked() }
                }
                is KusResult.Success -> {
                    // A Success with any other availability value changes nothing, so the layout
                    // keeps its default visibility.
                    if (chatAvailable.data == KusChatAvailability.KUS_DISABLED) {
                        binding.noNetworkView.root.remove()
                        binding.chatDisabled.root.show()
                    }
                }
                else -> Unit
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        super.onCreateView(inflater, container, savedInstanceState)
        _binding = KusFragmentDisabledBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }
}
