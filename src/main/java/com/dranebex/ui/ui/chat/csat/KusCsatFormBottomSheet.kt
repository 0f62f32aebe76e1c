/*
 * Shows the satisfaction form's follow-up questions in a bottom sheet and passes each answer to
 * KusCsatChatViewModel, which the factory here builds with the satisfaction from the arguments.
 * The rows are rebuilt from the view model's questionMap whenever questions emits, and again after
 * each radio click. A text question is one row, and each choice question is a prompt row followed
 * by one row per option carrying its selected state. submitDisabled drives the submit button; when
 * the submitted event arrives the sheet closes, and only on success does the confirmation open.
 */
package com.dranebex.ui.ui.chat.csat

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.viewModels
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.findNavController
import com.dranebex.core.DranebexCore
import com.dranebex.core.models.KusResult
import com.dranebex.core.models.chat.KusSatisfaction
import com.dranebex.core.providers.KusChatProvider
import com.dranebex.ui.R
import com.dranebex.ui.adapters.KusAdapter
import com.dranebex.ui.adapters.KusItemView
import com.dranebex.ui.adapters.KusTextRowItemView
import com.dranebex.ui.databinding.KusBottomsheetCsatFormBinding
import com.dranebex.ui.model.KusEventObserver
import com.dranebex.ui.model.KusUICsatCheckboxTemplate
import com.dranebex.ui.model.KusUICsatRadioTemplate
import com.dranebex.ui.model.KusUICsatTextTemplate
import com.dranebex.ui.ui.chat.csat.itemview.KusCsatCheckboxQuestionListener
import com.dranebex.ui.ui.chat.csat.itemview.KusCsatTextQuestionListener
import com.dranebex.ui.ui.chat.csat.itemview.KusSatisfactionCheckboxItemViewHolder
import com.dranebex.ui.ui.chat.csat.itemview.KusTextSatisfactionItemViewHolder
import com.dranebex.ui.ui.chat.csat.itemview.KusUICsatCheckboxOption
import com.dranebex.ui.ui.customviews.KusTextItem
import com.dranebex.ui.ui.customviews.KusTextItemView
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

/**
 * Gives every view model it creates the same satisfaction and provider; the unchecked cast expects
 * only KusCsatChatViewModel to be requested.
 */
internal class KusCsatChatViewModelFactory(
    private val satisfaction: KusSatisfaction,
    private val chatProvider: KusChatProvider,
) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T = KusCsatChatViewModel(satisfaction, chatProvider) as T
}

/** One choice of a single-choice question. */
internal data class KusUICsatRadioOption(val questionId: String, val value: String, val text: String, val selected: Boolean)

/**
 * The satisfaction form's follow-up questions (argument "satisfaction"); submitting sends the
 * answers and shows the confirmation.
 */
internal class KusCsatFormBottomSheet : BottomSheetDialogFragment() {
    private lateinit var binding: KusBottomsheetCsatFormBinding
    private lateinit var adapter: KusAdapter

    /**
     * Read from the arguments on every access; it throws if the argument is missing or isn't a
     * KusSatisfaction.
     */
    private val satisfaction: KusSatisfaction
        get() = requireArguments().getSerializable("satisfaction") as KusSatisfaction

    /**
     * First used in onViewCreated, after the arguments are in place.
     */
    private val viewModel: KusCsatChatViewModel by viewModels {
        KusCsatChatViewModelFactory(satisfaction, DranebexCore.getInstance().kusChatProvider())
    }

    override fun getTheme(): Int = R.style.KusAppTheme_BottomSheetDialog

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = KusBottomsheetCsatFormBinding.inflate(inflater, container, false)
        return binding.root
    }

    private val textListener = object : KusCsatTextQuestionListener {
        override fun onTextChanged(question: KusUICsatTextTemplate, text: String?) {
            // A cleared field reaches the view model as an empty string, not null.
            viewModel.onTextChanged(question.id, text.orEmpty())
        }
    }

    private val checkboxListener = object : KusCsatCheckboxQuestionListener {
        // An option without a raw value sends its display text as the answer too.
        override fun onOptionSelected(questionId: String, value: String, rawValue: String?, isChecked: Boolean) {
            // The option shows its display text as value and carries the answer's value as rawValue.
            viewModel.onCheckboxSelected(questionId, rawValue ?: value, value, isChecked)
        }
    }

    /**
     * Because areContentsTheSame is always true, a new list never redraws a text row whose id is
     * unchanged, so text being typed stays as it is.
     */
    private inner class TextQuestionItemView :
        KusItemView<KusUICsatTextTemplate, KusTextSatisfactionItemViewHolder>(KusUICsatTextTemplate::class.java) {
        override val feedItemType = 401
        override fun bindViewHolder(model: KusUICsatTextTemplate, viewHolder: KusTextSatisfactionItemViewHolder) =
            viewHolder.bind(model, textListener, false)
        override fun createViewHolder(parent: ViewGroup) = KusTextSatisfactionItemViewHolder.from(parent)
        override fun areItemsTheSame(oldItem: KusUICsatTextTemplate, newItem: KusUICsatTextTemplate) = oldItem.id == newItem.id
        override fun areContentsTheSame(oldItem: KusUICsatTextTemplate, newItem: KusUICsatTextTemplate) = true
    }

    private inner class CheckboxOptionItemView :
        KusItemView<KusUICsatCheckboxOption, KusSatisfactionCheckboxItemViewHolder>(KusUICsatCheckboxOption::class.java) {
        override val feedItemType = 402
        override fun bindViewHolder(model: KusUICsatCheckboxOption, viewHolder: KusSatisfactionCheckboxItemViewHolder) =
            viewHolder.bind(model, checkboxListener)
        override fun createViewHolder(parent: ViewGroup) = KusSatisfactionCheckboxItemViewHolder.from(parent)
        /**
         * Identified by question and raw value, so the same option value under two questions gives
         * two separate rows.
         */
        override fun areItemsTheSame(oldItem: KusUICsatCheckboxOption, newItem: KusUICsatCheckboxOption) =
            oldItem.questionId == newItem.questionId && oldItem.rawValue == newItem.rawValue
        override fun areContentsTheSame(oldItem: KusUICsatCheckboxOption, newItem: KusUICsatCheckboxOption) = oldItem == newItem
    }

    private inner class RadioOptionItemView : KusTextRowItemView<KusUICsatRadioOption>(KusUICsatRadioOption::class.java, 403) {
        /**
         * The selected option is marked with a filled circle before its text and the others with
         * an empty one.
         */
        override fun title(model: KusUICsatRadioOption) = (if (model.selected) "◉ " else "○ ") + model.text
        /**
         * The choice is stored and the rows are rebuilt right away, without waiting for questions
         * to emit, so the marks move at once.
         */
        override val onClick: (KusUICsatRadioOption) -> Unit = {
            viewModel.onRadioSelected(it.questionId, it.value, it.text)
            showQuestions()
        }
    }

    /** The rows of the form: text questions, and each choice question's prompt and options. */
    private fun showQuestions() {
        // Follows questionMap's iteration order. For example, a text question plus a radio
        // question with 3 options gives 1 + 1 + 3 = 5 rows.
        adapter.submitList(viewModel.questionMap.values.flatMap { question ->
            when (question) {
                is KusUICsatTextTemplate -> listOf(question)
                is KusUICsatCheckboxTemplate -> listOf(KusTextItem(question.prompt.orEmpty())) + question.options.map {
                    // Ticks are matched on the option's value, while the row shows its display
                    // name.
                    KusUICsatCheckboxOption(question.id, it.displayName, it.value, question.selections?.contains(it.value) == true, false)
                }
                is KusUICsatRadioTemplate -> listOf(KusTextItem(question.prompt.orEmpty())) + question.options.map {
                    // A radio question holds one value and the option equal to it is selected;
                    // when the value is null, none is.
                    KusUICsatRadioOption(question.id, it.value, it.displayName, question.value == it.value)
                }
            }
        })
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding.introduction.text = satisfaction.form?.introduction
        // The lateinit adapter is set here, before any observer or radio click can call
        // showQuestions.
        adapter = KusAdapter.createInstance(TextQuestionItemView(), CheckboxOptionItemView(), RadioOptionItemView(), KusTextItemView())
        binding.rvQuestions.adapter = adapter
        viewModel.questions.observe(viewLifecycleOwner) { showQuestions() }
        viewModel.submitDisabled.observe(viewLifecycleOwner) { binding.submit.isEnabled = !it }
        binding.submit.setOnClickListener { viewModel.submitFeedback() }
        // The sheet is popped first, and the confirmation opens afterwards only on success, so an
        // error just closes the form.
        viewModel.feedbackSubmittedEvent.observe(viewLifecycleOwner, KusEventObserver { result ->
            val navController = findNavController()
            navController.popBackStack()
            if (result is KusResult.Success) navController.navigate(R.id.action_open_csat_confirmation)
        })
    }
}
