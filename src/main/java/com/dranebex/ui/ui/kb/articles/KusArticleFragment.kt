/*
 * Loads and shows one knowledge-base article. onViewCreated picks the id from the arguments and
 * asks KusArticleViewModel for it. It then fills the title and body when article becomes a
 * Success, or shows the error text when loadingError is true. The open-in-browser button goes
 * through the view model, which replies with a URL event that starts an ACTION_VIEW activity. The
 * binding lives only between onCreateView and onDestroyView.
 */
package com.dranebex.ui.ui.kb.articles

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import com.dranebex.core.DranebexCore
import com.dranebex.core.models.KusResult
import com.dranebex.ui.Dranebex
import com.dranebex.ui.R
import com.dranebex.ui.databinding.KusFragmentKbArticleBinding
import com.dranebex.ui.model.KusEventObserver
import com.dranebex.ui.utils.extensions.remove
import com.dranebex.ui.utils.extensions.show

/** One knowledge-base article, by the id it is opened with ("articleId" or "openArticleWithId"). */
internal class KusArticleFragment : Fragment() {
    private var _binding: KusFragmentKbArticleBinding? = null
    private val binding get() = _binding!!

    private val viewModel: KusArticleViewModel by viewModels {
        KusArticleViewModelFactory(DranebexCore.getInstance().kusKbProvider(), Dranebex.dranebexOptions?.knowledgeBaseId)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = KusFragmentKbArticleBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        binding.toolbar.setOnMenuItemClickListener { requireActivity().finish(); true }
        // Loading and Error results change nothing here, so the spinner stays until a Success
        // arrives or loadingError turns true.
        viewModel.article.observe(viewLifecycleOwner) { result ->
            if (result is KusResult.Success) {
                binding.loading.remove()
                binding.toolbar.title = result.data.title
                binding.articleTitle.text = result.data.title
                binding.articleBody.text = result.data.body
                // The browser button appears only once an article has loaded.
                binding.openInBrowser.show()
            }
        }
        viewModel.loadingError.observe(viewLifecycleOwner) { failed ->
            if (failed) {
                binding.loading.remove()
                binding.errorText.show()
            }
        }
        viewModel.openInBrowserEvent.observe(viewLifecycleOwner, KusEventObserver { url ->
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        })
        // A true close event finishes the activity.
        viewModel.closeEvent.observe(viewLifecycleOwner, KusEventObserver { if (it) requireActivity().finish() })
        binding.openInBrowser.setOnClickListener { viewModel.openInBrowser() }
        // The request is made only on a first creation. After recreation the view model survives,
        // and the article LiveData hands its last value to the new observer.
        if (savedInstanceState == null) {
            // "articleId" wins unless it equals "invalid_page", in which case it falls back to
            // "openArticleWithId". For example, "invalid_page" plus an openArticleWithId of "42"
            // loads "42". With neither argument, no request is made and the error text shows.
            val id = arguments?.getString("articleId")?.takeIf { it != "invalid_page" } ?: arguments?.getString("openArticleWithId")
            if (id != null) viewModel.openArticleById(id) else binding.errorText.show()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }
}
