/*
 * Shows the chat history screen by inflating a binding, feeding KusUIConversation rows to a
 * KusAdapter built from ConversationItemView, and mirroring each KusChatHistoryViewModel LiveData
 * onto a view's text or visibility. A row tap, the new-conversation button and the view model's
 * openConversationWithId event all end in openChat, which navigates with a "conversationId"
 * argument. The binding exists only between onCreateView and onDestroyView, so every observer is
 * tied to viewLifecycleOwner. Each onViewCreated ends with a fetch where isRefreshing is false;
 * the retry button and a reconnect signal fetch with it true.
 */
package com.dranebex.ui.ui.chathistory

import android.os.Bundle
import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.navigation.fragment.findNavController
import com.dranebex.core.DranebexCore
import com.dranebex.ui.KusUiServiceLocator
import com.dranebex.ui.R
import com.dranebex.ui.adapters.KusAdapter
import com.dranebex.ui.adapters.KusTextRowItemView
import com.dranebex.ui.databinding.KusFragmentChatHistoryBinding
import com.dranebex.ui.model.KusEventObserver
import com.dranebex.ui.model.KusUIConversation
import com.dranebex.ui.utils.extensions.remove
import com.dranebex.ui.utils.extensions.show

/**
 * The customer's conversations, newest first, with previews and unread counts; a tap opens one. A
 * conversation id it is opened with ("openConversationWithId") is opened straight away.
 */
internal class KusChatHistoryFragment : Fragment() {
    /**
     * Non-null only while the view exists: set in onCreateView and cleared in onDestroyView, so
     * the fragment holds no views after they are destroyed.
     */
    private var _binding: KusFragmentChatHistoryBinding? = null
    /**
     * Throws if read outside that window, for example from a callback that outlives the view.
     */
    private val binding get() = _binding!!

    /**
     * The factory lambda runs on first access, which happens in onViewCreated, so requireContext()
     * has a context by then.
     */
    private val viewModel: KusChatHistoryViewModel by viewModels {
        KusChatHistoryViewModelFactory(
            DranebexCore.getInstance().kusChatProvider(),
            KusUiServiceLocator.conversationRepository,
            KusUiServiceLocator.provideNetworkLiveData(requireContext()),
        )
    }

    /** A row of the list: who answered, the unread count and when, then the last message. */
    private inner class ConversationItemView : KusTextRowItemView<KusUIConversation>(KusUIConversation::class.java, 201) {
        /**
         * Joins only the parts that are present, for example a display name, an unread count of 2
         * and a relative time give "name · (2) · 1 hour ago". A count of 0 and a missing time are
         * dropped.
         */
        override fun title(model: KusUIConversation) = listOfNotNull(
            model.user?.displayName,
            model.unreadCount.takeIf { it > 0 }?.let { "($it)" },
            model.lastMessageAt?.let { DateUtils.getRelativeTimeSpanString(it).toString() },
        ).joinToString(" · ")

        /**
         * The second line of the row is the conversation's preview text.
         */
        override fun subtitle(model: KusUIConversation) = model.preview

        /**
         * A tap opens the tapped conversation by its id.
         */
        override val onClick: (KusUIConversation) -> Unit = { openChat(it.id) }
    }

    /**
     * All three ways of opening a chat meet here, and the chat destination reads the id from the
     * "conversationId" argument.
     */
    private fun openChat(conversationId: String) {
        findNavController().navigate(R.id.action_open_chat, Bundle().apply { putString("conversationId", conversationId) })
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = KusFragmentChatHistoryBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Any toolbar menu item finishes the whole activity.
        binding.toolbar.setOnMenuItemClickListener { requireActivity().finish(); true }
        val adapter = KusAdapter.createInstance(ConversationItemView())
        binding.rvConversations.adapter = adapter
        viewModel.conversationList.observe(viewLifecycleOwner) { adapter.submitList(it) }
        viewModel.greetingText.observe(viewLifecycleOwner) { binding.greeting.text = it }
        viewModel.waitingText.observe(viewLifecycleOwner) { binding.waitingText.text = it }
        // Only the first value of the pair decides whether the empty view shows.
        viewModel.emptyChatHistory.observe(viewLifecycleOwner) { (empty, _) ->
            if (empty) binding.emptyHistory.show() else binding.emptyHistory.remove()
        }
        viewModel.networkConnected.observe(viewLifecycleOwner) { if (it) binding.offlineBanner.root.remove() else binding.offlineBanner.root.show() }
        viewModel.networkError.observe(viewLifecycleOwner) { if (it) binding.noNetworkView.root.show() else binding.noNetworkView.root.remove() }
        // When the view model signals a reconnect, the list is fetched again as a refresh.
        viewModel.tryReconnect.observe(viewLifecycleOwner, KusEventObserver { if (it) refresh(true) })
        viewModel.hideNewConversationButton.observe(viewLifecycleOwner) { hide ->
            if (hide) binding.newConversation.remove() else binding.newConversation.show()
        }
        viewModel.dranebexBranding.observe(viewLifecycleOwner) { if (it) binding.dranebexWatermark.show() else binding.dranebexWatermark.remove() }
        viewModel.openConversationWithId.observe(viewLifecycleOwner, KusEventObserver { openChat(it) })
        // A new chat gets an id of "new" followed by the current time in milliseconds.
        binding.newConversation.setOnClickListener { openChat("new" + System.currentTimeMillis()) }
        binding.noNetworkView.retryConversation.setOnClickListener { refresh(true) }
        // Runs only on a first creation and only for a non-blank id. Removing the argument first
        // stops the same conversation from opening again when the view is rebuilt on return from
        // the back stack, where savedInstanceState is also null.
        arguments?.getString("openConversationWithId")?.takeIf { it.isNotBlank() && savedInstanceState == null }?.let {
            arguments?.remove("openConversationWithId")
            viewModel.openChat(it.hashCode(), it)
        }
        // The first fetch is not a refresh.
        refresh(false)
    }

    private fun refresh(isRefreshing: Boolean) {
        viewModel.fetchConversations(isRefreshing)
    }

    /**
     * Dropping the binding here releases the views while the fragment itself may stay on the back
     * stack.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }
}
