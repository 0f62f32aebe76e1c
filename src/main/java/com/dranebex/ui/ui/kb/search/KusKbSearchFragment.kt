/*
 * Runs the knowledge-base article search screen. A query submitted in the search bar is sent to
 * the view model. The view model's LiveData for articles, no-result, network error, connectivity
 * and reconnect events then shows or removes the result list and the empty, no-network and offline
 * views. Every observer is tied to viewLifecycleOwner, so updates stop once the view is destroyed
 * and the binding cleared. Tapping an article navigates to the article screen through the search
 * directions, and the toolbar close item finishes the host activity.
 */
package com.dranebex.ui.ui.kb.search

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.SearchView
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.navigation.fragment.findNavController
import androidx.navigation.ui.AppBarConfiguration
import androidx.navigation.ui.setupWithNavController
import androidx.recyclerview.widget.DividerItemDecoration
import com.dranebex.core.DranebexCore
import com.dranebex.core.models.kb.KusKbArticle
import com.dranebex.core.utils.log.KusLog
import com.dranebex.ui.KusUiServiceLocator
import com.dranebex.ui.R
import com.dranebex.ui.adapters.KusAdapter
import com.dranebex.ui.databinding.KusFragmentKbSearchBinding
import com.dranebex.ui.model.KusEventObserver
import com.dranebex.ui.ui.customviews.KusTextItem
import com.dranebex.ui.ui.customviews.KusTextItemView
import com.dranebex.ui.ui.kb.itemview.KbArticleItemListener
import com.dranebex.ui.ui.kb.itemview.KusKbArticleItemView
import com.dranebex.ui.utils.extensions.forceShowKeyboard
import com.dranebex.ui.utils.extensions.hideKeyboard
import com.dranebex.ui.utils.extensions.remove
import com.dranebex.ui.utils.extensions.show

internal class KusKbSearchFragment : Fragment() {
    /**
     * Non-null only between onCreateView and onDestroyView; the binding getter throws a
     * NullPointerException outside that window.
     */
    private var _binding: KusFragmentKbSearchBinding? = null
    private val binding get() = _binding!!

    /**
     * The factory lambda runs lazily on the first viewModel access, which happens in
     * onViewCreated, so requireContext has an attached context there.
     */
    private val viewModel: KusKbSearchViewModel by viewModels {
        val kbProvider = DranebexCore.getInstance().kusKbProvider()
        val networkLiveData = KusUiServiceLocator.provideNetworkLiveData(requireContext())

        KusKbSearchViewModelFactory(
            kbProvider,
            networkLiveData,
        )
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        _binding = KusFragmentKbSearchBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Must run before _binding is cleared, because the binding getter throws afterwards.
        binding.root.hideKeyboard()
        _binding = null
    }

    override fun onPause() {
        super.onPause()
        binding.root.hideKeyboard()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupAppbar()
        setupAdapter()
        setupObservers()
        // The listener implements both the framework and the AppCompat query listener, so it
        // satisfies whichever SearchView type the layout's searchBar uses.
        binding.searchBar.setOnQueryTextListener(object : SearchView.OnQueryTextListener,
            androidx.appcompat.widget.SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String?): Boolean {
                KusLog.kusLogDebug("Kb search $query")
                query?.let {
                    // Null or blank submissions are dropped; "  kb  " is searched as "kb".
                    // Returning true marks the submit as handled either way.
                    if (it.isNotBlank()) {
                        viewModel.search(it.trim())
                    }
                }
                return true
            }

            // Typing alone never searches; only submission does.
            override fun onQueryTextChange(newText: String?) = true
        })
        // Reopens the keyboard when the search bar already holds focus as the view is created.
        if (binding.searchBar.hasFocus()) {
            binding.searchBar.forceShowKeyboard()
        }
    }

    private fun setupAdapter() {
        val articleListener = object : KbArticleItemListener {
            override fun onClick(article: KusKbArticle) {
                // Navigation errors are logged at info level and swallowed, so a failed tap leaves
                // the user on the results.
                try {
                    val action = KusKbSearchFragmentDirections
                        .actionOpenArticle(article.id)
                    findNavController().navigate(action)
                } catch (e: Exception) {
                    KusLog.kusLogInfo("Error while navigating to article from search", e)
                }
            }
        }
        // The adapter renders both article rows and plain text rows; the text view type is needed
        // for the trailing "100+" row.
        val adapter = KusAdapter.createInstance(
            KusKbArticleItemView(articleListener),
            KusTextItemView(),
        )
        binding.rvSearchArticles.addItemDecoration(
            DividerItemDecoration(
                context,
                DividerItemDecoration.VERTICAL,
            ),
        )
        binding.rvSearchArticles.adapter = adapter
        viewModel.articles.observe(viewLifecycleOwner) { articles ->
            if (articles?.isNotEmpty() == true) {
                binding.rvSearchArticles.show()
                // For example, 101 articles give 102 rows with the text row last, while exactly
                // 100 articles get no footer.
                if (articles.size > 100) {
                    // If search returns more than 100 results, show "100+ results" at the bottom
                    adapter.submitList(articles.toMutableList() + KusTextItem(
                        resources.getString(R.string.kus_100_plus_results)
                    ))
                } else {
                    adapter.submitList(articles)
                }
            } else {
                binding.rvSearchArticles.remove()
            }
        }
    }

    private fun setupAppbar() {
        val navController = findNavController()
        // No drawer layout is used, and the fallback listener returning false means up-navigation
        // does nothing more when the graph cannot go up.
        val appBarConfiguration = AppBarConfiguration.Builder(navController.graph).setOpenableLayout(null)
            .setFallbackOnNavigateUpListener { false }.build()
        binding.toolbar.setupWithNavController(navController, appBarConfiguration)
        binding.toolbar.setOnMenuItemClickListener { menu ->
            when (menu.itemId) {
                R.id.close_chat -> {
                    requireActivity().finish()
                }
            }
            // Every menu click is reported as consumed, including ids other than close_chat.
            true
        }
    }

    private fun setupObservers() {
        viewModel.noResult.observe(viewLifecycleOwner) { noResult ->
            if (noResult) binding.emptySearchView.root.show() else binding.emptySearchView.root.remove()
        }
        viewModel.networkError.observe(viewLifecycleOwner) {
            if (it) binding.noNetworkView.root.show() else binding.noNetworkView.root.remove()
        }
        viewModel.networkConnected.observe(viewLifecycleOwner) { isConnected ->
            if (isConnected) binding.offlineBanner.root.remove() else binding.offlineBanner.root.show()
        }
        viewModel.tryReconnect.observe(viewLifecycleOwner, KusEventObserver{ tryConnecting ->
            if (tryConnecting) {
                // When the event carries true, reruns whatever text is currently in the search
                // bar, untrimmed.
                viewModel.search(binding.searchBar.query.toString())
            }
        })
    }
}
