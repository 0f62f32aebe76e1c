/*
 * Shows a knowledge-base category screen that lists the category's description, its child
 * categories and its articles in one RecyclerView. The view model is built from the categoryId
 * navigation argument and the core providers. The fragment only renders its LiveData: a combined
 * list for the adapter, plus flags that toggle the empty, no-network, offline and watermark views.
 * Item and toolbar clicks go to another sub-category, an article or search through navigation
 * directions, and navigation failures are logged instead of thrown. onViewCreated sets up the app
 * bar, then the adapter, then the observers, all bound to viewLifecycleOwner so they stop when the
 * binding is cleared.
 */
package com.dranebex.ui.ui.kb.subcategory

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.navigation.fragment.findNavController
import androidx.navigation.fragment.navArgs
import androidx.navigation.ui.AppBarConfiguration
import androidx.navigation.ui.setupWithNavController
import androidx.recyclerview.widget.DividerItemDecoration
import com.dranebex.core.DranebexCore
import com.dranebex.core.models.kb.KusKbArticle
import com.dranebex.core.models.kb.KusKbCategory
import com.dranebex.core.utils.log.KusLog
import com.dranebex.ui.KusUiServiceLocator
import com.dranebex.ui.R
import com.dranebex.ui.adapters.KusAdapter
import com.dranebex.ui.databinding.KusFragmentKbSubCategoryBinding
import com.dranebex.ui.model.KusEventObserver
import com.dranebex.ui.ui.kb.itemview.KbArticleItemListener
import com.dranebex.ui.ui.kb.itemview.KbCategoryItemListener
import com.dranebex.ui.ui.kb.itemview.KusKbArticleItemView
import com.dranebex.ui.ui.kb.itemview.KusKbCategoryDescription
import com.dranebex.ui.ui.kb.itemview.KusKbCategoryDescriptionItemView
import com.dranebex.ui.ui.kb.itemview.KusKbCategoryItemView
import com.dranebex.ui.utils.extensions.remove
import com.dranebex.ui.utils.extensions.show

/**
 * Provides the sub-category screen containing the articles listing.
 */
internal class KusKbSubCategoryFragment : Fragment() {

    /**
     * Reads categoryId lazily from the fragment arguments; the bundle must hold a non-null
     * categoryId or fromBundle throws.
     */
    private val safeArgs by navArgs<KusKbSubCategoryFragmentArgs>()

    /**
     * Holds the view binding only between onCreateView and onDestroyView; it is null outside that
     * window.
     */
    private var _binding: KusFragmentKbSubCategoryBinding? = null
    /**
     * Non-null accessor that throws if used before onCreateView or after onDestroyView, so every
     * callback that touches it is tied to viewLifecycleOwner.
     */
    private val binding get() = _binding!!

    /**
     * View model attached to KusKbSubCategoryFragment
     */
    private val viewModel: KusKbSubCategoryViewModel by viewModels {
        // Runs on the first access of viewModel and needs the fragment attached because of
        // requireContext and safeArgs; that first access happens in setupAdapter, called from
        // onViewCreated.
        KusKbSubCategoryViewModelFactory(
            kbProvider = DranebexCore.instance.kusKbProvider(),
            chatProvider = DranebexCore.instance.kusChatProvider(),
            categoryId = safeArgs.categoryId,
            networkMonitor = KusUiServiceLocator.provideNetworkLiveData(requireContext())
        )
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // attachToRoot is false because the fragment manager adds the returned root to the
        // container itself.
        _binding = KusFragmentKbSubCategoryBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Drops the binding so the destroyed view hierarchy is not held while the fragment
        // instance stays on the back stack.
        _binding = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Builds the toolbar, then the list with its data observer, then the status observers;
        // each step reads binding, so all must run after onCreateView.
        setupAppBar()
        setupAdapter()
        setupObservers()
    }

    private fun setupAppBar() {
        val navController = findNavController()
        // The graph's start destinations count as top level, no drawer is attached, and a failed
        // navigate-up is reported as unhandled.
        val appBarConfiguration = AppBarConfiguration.Builder(navController.graph)
            .setOpenableLayout(null)
            .setFallbackOnNavigateUpListener {
                // No fallback handling when navigating up fails
                false
            }.build()

        binding.toolbar.setupWithNavController(
            navController, appBarConfiguration
        )

        // Returns true for every item id, so any menu click is reported as handled, including ids
        // other than the two matched below.
        binding.toolbar.setOnMenuItemClickListener { item ->
            when (item.itemId) {
                // Finishes the hosting activity, which closes the whole flow rather than going
                // back one screen.
                R.id.close_chat -> requireActivity().finish()
                R.id.kb_search -> {
                    try {
                        val action =
                            KusKbSubCategoryFragmentDirections.actionFromSubCategoryToSearch()
                        findNavController().navigate(action)
                    } catch (e: Exception) {
                        // A navigation failure is logged and the tap is ignored, so the screen
                        // stays as it is.
                        KusLog.kusLogInfo("Error while navigating to search from subcategory", e)
                    }
                }
            }
            true
        }
    }

    /**
     * Creates one adapter for three row types: categories, articles and the description header.
     * The list data is observed here, so the adapter stays local to this method.
     */
    private fun setupAdapter() {
        // Adapter for categories as well as for articles
        val adapter = KusAdapter.createInstance(
            KusKbCategoryItemView(object : KbCategoryItemListener {
                override fun onClick(category: KusKbCategory) {
                    try {
                        // Navigates with the tapped child category's id as the new categoryId.
                        val action =
                            KusKbSubCategoryFragmentDirections.actionFromSubCategoryToSubCategory(
                                categoryId = category.id
                            )
                        findNavController().navigate(action)
                    } catch (e: Exception) {
                        // Logged and ignored like the other navigation failures, so a failed tap
                        // leaves the current list shown.
                        KusLog.kusLogInfo("Error while navigating to sub category from sub category", e)
                    }
                }
            }),
            KusKbArticleItemView(object : KbArticleItemListener {
                override fun onClick(article: KusKbArticle) {
                    try {
                        // Passes only article.id to the article destination.
                        val action =
                            KusKbSubCategoryFragmentDirections.actionFromSubCategoryToArticle(
                                articleId = article.id
                            )
                        findNavController().navigate(action)
                    } catch (e: Exception) {
                        KusLog.kusLogInfo("Error while navigating to article from subcategory", e)
                    }
                }
            }),
            KusKbCategoryDescriptionItemView()
        )

        // Adds a divider between every pair of rows, including between the description and the
        // first category.
        binding.rvSubCategories.addItemDecoration(
            DividerItemDecoration(
                context,
                DividerItemDecoration.VERTICAL
            )
        )
        binding.rvSubCategories.adapter = adapter

        viewModel.subCategoriesUiData.observe(viewLifecycleOwner) {
            // The toolbar title follows each emission, so it changes whenever the loaded category
            // changes.
            binding.toolbar.title = it.title

            //Join Categories and Articles and show them in the form of single list
            val listToShow = arrayListOf<Any>()

            // Trimming and then checking isNotBlank skips a null or whitespace-only description,
            // so no empty header row appears.
            it.categoryDescription?.trim()?.let { description ->
                if (description.isNotBlank()) {
                    listToShow.add(KusKbCategoryDescription(description = description))
                }
            }

            // A null list adds nothing, and so does an empty one, which leaves only the other
            // sections.
            it.subCategories?.let { subCategories ->
                listToShow.addAll(subCategories)
            }
            it.articles?.let { articles ->
                listToShow.addAll(articles)
            }

            // Each emission submits a fresh ArrayList, replacing the whole displayed list.
            adapter.submitList(listToShow)
        }
    }

    private fun setupObservers() {

        // presence of no result
        viewModel.noResult.observe(viewLifecycleOwner) { visible ->
            val emptyState: View = if (visible) {
                show(binding.emptySearchView.root)
                binding.emptySearchView.emptyTitle.setText(getString(R.string.kus_no_articles))
                binding.emptySearchView.emptyDescription
            } else {
                binding.emptySearchView.root
            }
            remove(emptyState)
        }

        // Full-screen no-network view, kept separate from the offline banner handled below.
        viewModel.networkError.observe(viewLifecycleOwner) { show ->
            val noNetworkView = binding.noNetworkView.root
            if (show) {
                show(noNetworkView)
            } else {
                remove(noNetworkView)
            }
        }

        // The banner follows the connection state from the network monitor, independently of
        // networkError.
        viewModel.networkConnected.observe(viewLifecycleOwner) { connected ->
            val noNetworkView = binding.offlineBanner.root
            if (connected) {
                remove(noNetworkView)
            } else {
                show(noNetworkView)
            }
        }

        // When the event carries true, loads the category again with the same categoryId.
        viewModel.tryReconnect.observe(viewLifecycleOwner,
            KusEventObserver { tryReconnect ->
                if (tryReconnect) {
                    viewModel.fetchCategoryById()
                }
            })

        // Shows or hides the watermark straight from the view model's flag.
        viewModel.dranebexBranding.observe(viewLifecycleOwner){show ->
            val branding = binding.dranebexWatermark
            if (show){
                show(branding)
            } else{
                remove(branding)
            }
        }
    }
}
