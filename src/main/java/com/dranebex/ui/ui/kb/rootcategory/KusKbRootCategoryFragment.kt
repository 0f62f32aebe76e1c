/*
 * Shows the knowledge base's top level and routes onward from it. One adapter renders the
 * categories and articles from KusKbRootCategoryViewModel.items. A category tap navigates to the
 * sub-category screen with "categoryId", and an article tap navigates to the article screen with
 * "articleId". Other LiveData switch the empty view, the offline banner, the no-network view and
 * the watermark. Retry and reconnect both call fetchCategories, which the view model also runs
 * once when it is created.
 */
package com.dranebex.ui.ui.kb.rootcategory

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.navigation.fragment.findNavController
import com.dranebex.core.DranebexCore
import com.dranebex.core.models.kb.KusKbArticle
import com.dranebex.core.models.kb.KusKbCategory
import com.dranebex.ui.KusUiServiceLocator
import com.dranebex.ui.R
import com.dranebex.ui.adapters.KusAdapter
import com.dranebex.ui.databinding.KusFragmentKbRootBinding
import com.dranebex.ui.model.KusEventObserver
import com.dranebex.ui.ui.kb.itemview.KbArticleItemListener
import com.dranebex.ui.ui.kb.itemview.KbCategoryItemListener
import com.dranebex.ui.ui.kb.itemview.KusKbArticleItemView
import com.dranebex.ui.ui.kb.itemview.KusKbCategoryItemView
import com.dranebex.ui.utils.extensions.remove
import com.dranebex.ui.utils.extensions.show

/** The knowledge base's home: its top-level categories and articles, and the way to search. */
internal class KusKbRootCategoryFragment : Fragment() {
    /**
     * Non-null only between onCreateView and onDestroyView.
     */
    private var _binding: KusFragmentKbRootBinding? = null
    private val binding get() = _binding!!

    /**
     * Created on first access in onViewCreated. The core instance is fetched once and supplies
     * both providers.
     */
    private val viewModel: KusKbRootCategoryViewModel by viewModels {
        val core = DranebexCore.getInstance()
        KusKbViewModelFactory(core.kusKbProvider(), core.kusChatProvider(), KusUiServiceLocator.provideNetworkLiveData(requireContext()))
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = KusFragmentKbRootBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Returns true for every item, unknown ids included, so the toolbar never passes a click
        // on.
        binding.toolbar.setOnMenuItemClickListener { item ->
            when (item.itemId) {
                R.id.kb_search -> findNavController().navigate(R.id.action_from_root_to_search)
                R.id.close_chat -> requireActivity().finish()
            }
            true
        }
        // Category and article rows share one adapter, matching items, which mixes both kinds in
        // one list.
        val adapter = KusAdapter.createInstance(
            KusKbCategoryItemView(object : KbCategoryItemListener {
                override fun onClick(category: KusKbCategory) {
                    findNavController().navigate(R.id.action_from_root_to_sub_category, Bundle().apply { putString("categoryId", category.id) })
                }
            }),
            KusKbArticleItemView(object : KbArticleItemListener {
                override fun onClick(article: KusKbArticle) {
                    // The article destination reads its id from "articleId".
                    findNavController().navigate(R.id.kus_kb_article_dest, Bundle().apply { putString("articleId", article.id) })
                }
            }),
        )
        binding.rvCategories.adapter = adapter
        viewModel.items.observe(viewLifecycleOwner) { adapter.submitList(it) }
        // The empty view shows only after a successful load with neither sub-categories nor
        // articles, and never while loading or after an error.
        viewModel.noResult.observe(viewLifecycleOwner) { if (it) binding.emptySearchView.root.show() else binding.emptySearchView.root.remove() }
        viewModel.networkError.observe(viewLifecycleOwner) { if (it) binding.noNetworkView.root.show() else binding.noNetworkView.root.remove() }
        viewModel.networkConnected.observe(viewLifecycleOwner) { if (it) binding.offlineBanner.root.remove() else binding.offlineBanner.root.show() }
        // A reconnect signal reloads the root category.
        viewModel.tryReconnect.observe(viewLifecycleOwner, KusEventObserver { if (it) viewModel.fetchCategories() })
        viewModel.dranebexBranding.observe(viewLifecycleOwner) { if (it) binding.dranebexWatermark.show() else binding.dranebexWatermark.remove() }
        binding.noNetworkView.retryConversation.setOnClickListener { viewModel.fetchCategories() }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }
}
