/*
 * Shows one conversation, with a message list, a quick-reply strip, the input and status banners,
 * all driven by KusChatViewModel. Each chatUiData emission is flattened into rows: server
 * messages, then unsent local ones, then the satisfaction question and a typing row. Quick-reply
 * choices are gathered from the reply's four lists into a second adapter. One-shot requests from
 * the view model come through KusEventObserver: permission requests, activity starts, navigation
 * to the satisfaction screens and toasts. Permission and activity results are forwarded back to
 * the chat input, and choices made on the multi-level list screen return through the back stack's
 * saved state.
 */
package com.dranebex.ui.ui.chat

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.navigation.fragment.findNavController
import com.dranebex.core.DranebexCore
import com.dranebex.core.models.chat.KusMLLChild
import com.dranebex.core.models.chat.KusMessageTemplateType
import com.dranebex.core.models.chat.KusMllSelection
import com.dranebex.core.models.chat.KusTypingStatus
import com.dranebex.ui.KusUiServiceLocator
import com.dranebex.ui.R
import com.dranebex.ui.adapters.KusAdapter
import com.dranebex.ui.databinding.KusFragmentChatBinding
import com.dranebex.ui.model.KusEventObserver
import com.dranebex.ui.model.KusUIChatMessageError
import com.dranebex.ui.ui.chat.itemview.KusChatEventItemView
import com.dranebex.ui.ui.chat.itemview.KusCsatRatingItemView
import com.dranebex.ui.ui.chat.itemview.KusKObjectActionItemView
import com.dranebex.ui.ui.chat.itemview.KusMLLItemView
import com.dranebex.ui.ui.chat.itemview.KusMessageActionItemView
import com.dranebex.ui.ui.chat.itemview.KusOtherChatMessageItemView
import com.dranebex.ui.ui.chat.itemview.KusSelfChatMessageItemView
import com.dranebex.ui.ui.chat.itemview.KusTypingItemView
import com.dranebex.ui.ui.chat.itemview.MLLClickListener
import com.dranebex.ui.ui.kb.itemview.KbArticleItemListener
import com.dranebex.ui.ui.kb.itemview.KusKbArticleItemView
import com.dranebex.ui.utils.extensions.remove
import com.dranebex.ui.utils.extensions.show

/**
 * A conversation (the CHAT destination): its messages, quick replies and input, over
 * KusChatViewModel. Argument "conversationId" names it; an id starting with "new" starts one with
 * the first message sent.
 */
internal class KusChatFragment : Fragment() {
    /**
     * Non-null only between onCreateView and onDestroyView.
     */
    private var _binding: KusFragmentChatBinding? = null
    /**
     * Throws outside the view's lifetime, so callbacks that may run later read _binding instead.
     */
    private val binding get() = _binding!!

    /**
     * Built lazily on first access, using the conversation id from the arguments; title, default
     * message and attributes are left null here.
     */
    private val viewModel: KusChatViewModel by viewModels {
        KusChatViewModelFactory(
            conversationId = requireArguments().getString("conversationId"),
            title = null,
            defaultMessage = null,
            describeAttributes = null,
            chatProvider = DranebexCore.getInstance().kusChatProvider(),
            chatMessageRepository = KusUiServiceLocator.chatMessageRepository,
            kbRepository = KusUiServiceLocator.kbRepository,
            networkMonitor = KusUiServiceLocator.provideNetworkLiveData(requireContext()),
        )
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = KusFragmentChatBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val navController = findNavController()
        // Always returns true, so every menu click counts as handled, including items not matched
        // below.
        binding.toolbar.setOnMenuItemClickListener { item ->
            when (item.itemId) {
                // End chat needs a loaded conversation; while it is loading or has failed, the
                // click does nothing.
                R.id.kus_menu_end_chat -> viewModel.conversation.value?.dataOrNull?.let {
                    navController.navigate(R.id.action_end_chat, Bundle().apply { putString("conversationId", it.id) })
                }
                R.id.close_chat -> requireActivity().finish()
            }
            true
        }
        // The input gets the view's lifecycle, so its observers stop when the view is destroyed.
        binding.chatInput.initView(viewModel, viewLifecycleOwner)

        // Retry taps on failed messages and rating taps go straight to the view model.
        val messages = KusAdapter.createInstance(
            KusSelfChatMessageItemView { viewModel.retryMessage(it) },
            KusOtherChatMessageItemView(),
            KusChatEventItemView(),
            KusTypingItemView(),
            KusCsatRatingItemView { rating, satisfaction -> viewModel.submitSatisfactionRating(rating, satisfaction) },
        )
        binding.rvMessages.adapter = messages
        val quickReplies = KusAdapter.createInstance(
            KusMessageActionItemView { action ->
                val reply = viewModel.chatUiData.value?.quickReply
                // For a deflection reply the click is reported together with the reply's articles;
                // any other reply sends the action as a quick reply.
                if (reply?.type == KusMessageTemplateType.DEFLECTION) viewModel.kbDeflectFollowupClicked(action, reply.articles)
                else viewModel.sendQuickReply(action)
            },
            KusKObjectActionItemView { viewModel.kObjectSelected(it) },
            KusMLLItemView(object : MLLClickListener {
                override fun mllClicked(data: KusMLLChild) {
                    // A leaf option is chosen at once. An option with children opens the
                    // multi-level list screen, and the final choice comes back through
                    // mllSelection below.
                    if (data.children.isNullOrEmpty()) viewModel.mllOptionSelected(KusMllSelection(data.id, data.displayName))
                    else navController.navigate(R.id.action_open_mll, Bundle().apply { putSerializable("mll_child", data) })
                }
            }),
            KusKbArticleItemView(object : KbArticleItemListener {
                override fun onClick(article: com.dranebex.core.models.kb.KusKbArticle) {
                    // The visit is recorded before the article screen opens.
                    viewModel.visitKbArticle(article)
                    navController.navigate(R.id.action_open_article_from_chat, Bundle().apply { putString("articleId", article.id) })
                }
            }),
        )
        binding.rvQuickReplies.adapter = quickReplies

        // Row order is messages, local messages, satisfaction, typing. For example, 3 messages, 1
        // unsent message and a typing agent give 5 rows, and the list scrolls to index 4 once the
        // diff is committed.
        viewModel.chatUiData.observe(viewLifecycleOwner) { data ->
            val rows = mutableListOf<Any>()
            rows.addAll(data.messages.orEmpty())
            rows.addAll(data.localMessages.orEmpty())
            data.satisfaction?.let { rows.add(it) }
            // Only a started-typing indicator adds a row; any other status leaves it out.
            data.typingIndicator?.takeIf { it.status == KusTypingStatus.USER_TYPING_STARTED }?.let { rows.add(it) }
            // The list may be committed after the view is gone.
            messages.submitList(rows) { if (rows.isNotEmpty()) _binding?.rvMessages?.scrollToPosition(rows.size - 1) }
            val reply = data.quickReply
            // Choices from all four lists are shown together in this order; with none, the strip
            // is removed from the layout.
            val choices: List<Any> = reply?.actions.orEmpty() + reply?.listActions.orEmpty() +
                reply?.mllChildren.orEmpty() + reply?.articles.orEmpty()
            quickReplies.submitList(choices)
            if (choices.isEmpty()) binding.rvQuickReplies.remove() else binding.rvQuickReplies.show()
            // A closed or deleted conversation shows the label and disables input, and any other
            // state reverses both, so a later emission can enable input again.
            if (data.conversationClosed || data.conversationDeleted) {
                binding.closedLabel.show()
                binding.chatInput.disableInputView()
            } else {
                binding.closedLabel.remove()
                binding.chatInput.enableInputView()
            }
        }
        // The title is the team name, and is cleared while the settings are loading or have
        // failed.
        viewModel.chatSettings.observe(viewLifecycleOwner) { binding.toolbar.title = it.dataOrNull?.teamName }
        viewModel.waitingText.observe(viewLifecycleOwner) { text ->
            binding.waitingText.text = text
            // Null or blank text hides the label.
            if (text.isNullOrBlank()) binding.waitingText.remove() else binding.waitingText.show()
        }
        // This can only hide the label; it shows again only when waitingText next emits non-blank
        // text.
        viewModel.shouldHideWaitingLabel.observe(viewLifecycleOwner) { if (it) binding.waitingText.remove() }
        viewModel.endChatButtonEnabled.observe(viewLifecycleOwner) {
            binding.toolbar.menu.findItem(R.id.kus_menu_end_chat)?.isVisible = it
        }
        viewModel.hideNewConversationButton.observe(viewLifecycleOwner) { hide ->
            if (hide) binding.newConversation.remove() else binding.newConversation.show()
        }
        binding.newConversation.setOnClickListener {
            // The time suffix gives each new conversation a different id from the one before.
            navController.navigate(R.id.action_open_chat_from_chat, Bundle().apply { putString("conversationId", "new" + System.currentTimeMillis()) })
        }
        viewModel.networkConnected.observe(viewLifecycleOwner) { if (it) binding.offlineBanner.root.remove() else binding.offlineBanner.root.show() }
        viewModel.tryReconnect.observe(viewLifecycleOwner, KusEventObserver { if (it) viewModel.retryFetchConversation() })
        // Only a RETRY error shows the retry button; any other value hides it.
        viewModel.errorFetchingMessagesEvent.observe(viewLifecycleOwner) { event ->
            if (event.peekContent() == KusUIChatMessageError.RETRY) binding.retryFetch.show() else binding.retryFetch.remove()
        }
        binding.retryFetch.setOnClickListener { viewModel.fetchChatMessages() }
        viewModel.showOfflineErrorToast.observe(viewLifecycleOwner, KusEventObserver {
            Toast.makeText(requireContext(), it, Toast.LENGTH_SHORT).show()
        })
        viewModel.showSatisfactionFeedback.observe(viewLifecycleOwner, KusEventObserver {
            navController.navigate(R.id.action_open_csat_form, Bundle().apply { putSerializable("satisfaction", it.satisfaction) })
        })
        viewModel.showSatisfactionConfirmation.observe(viewLifecycleOwner, KusEventObserver {
            navController.navigate(R.id.action_open_csat_confirmation)
        })
        // The fragment makes the request itself so the answer comes back to
        // onRequestPermissionsResult below, which hands it to the input.
        viewModel.requestPermissionEvent.observe(viewLifecycleOwner, KusEventObserver {
            @Suppress("DEPRECATION")
            requestPermissions(arrayOf(it.permission), it.requestCode)
        })
        // Started by the fragment so the result arrives in onActivityResult below.
        viewModel.startIntentEvent.observe(viewLifecycleOwner, KusEventObserver {
            @Suppress("DEPRECATION")
            startActivityForResult(it.intent, it.requestCode)
        })
        // Reads the choice the multi-level list screen left in this entry's saved state, then
        // removes it so it is applied only once.
        navController.currentBackStackEntry?.savedStateHandle?.getLiveData<KusMllSelection>("mllSelection")
            ?.observe(viewLifecycleOwner) { selection ->
                navController.currentBackStackEntry?.savedStateHandle?.remove<KusMllSelection>("mllSelection")
                viewModel.mllOptionSelected(selection)
            }
    }

    override fun onResume() {
        super.onResume()
        // Marks the conversation read every time the screen returns to the front.
        viewModel.markRead()
    }

    @Deprecated("Forwarded to the chat input, which asked for the result")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        @Suppress("DEPRECATION")
        super.onActivityResult(requestCode, resultCode, data)
        // Goes through binding, so the view must exist when the result arrives.
        binding.chatInput.onActivityResult(requestCode, resultCode, data)
    }

    @Deprecated("Forwarded to the chat input, which asked for the permission")
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        @Suppress("DEPRECATION")
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        binding.chatInput.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Skipped during a configuration change, which the view model outlives; only a real
        // destroy reaches it.
        if (!requireActivity().isChangingConfigurations) viewModel.onDestroy()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Releases the destroyed view so it isn't held; binding throws from here on.
        _binding = null
    }
}
