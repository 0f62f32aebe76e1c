/*
 * Holds the state of a satisfaction survey screen. It turns the form's questions, with any saved
 * answers, into UI templates kept in questionMap. It replaces those templates as the user ticks
 * checkboxes, picks radio options or types text, and after each change it recomputes whether
 * submitting is disabled. submitFeedback converts every template back into an answer and posts
 * them through the chat provider.
 */
package com.dranebex.ui.ui.chat.csat

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.liveData
import androidx.lifecycle.viewModelScope
import com.dranebex.core.models.KusResult
import com.dranebex.core.models.chat.KusSatisfaction
import com.dranebex.core.models.chat.KusSatisfactionNetworkPostBody
import com.dranebex.core.providers.KusChatProvider
import com.dranebex.core.utils.log.KusLog
import com.dranebex.ui.model.KusEvent
import com.dranebex.ui.model.KusUICsatCheckboxTemplate
import com.dranebex.ui.model.KusUICsatQuestionTemplate
import com.dranebex.ui.model.KusUICsatRadioTemplate
import com.dranebex.ui.model.KusUICsatTextTemplate
import com.dranebex.ui.model.asUIModel
import kotlinx.coroutines.launch

internal class KusCsatChatViewModel(
    private val csat: KusSatisfaction,
    private val chatProvider: KusChatProvider
) : ViewModel() {
    private val _feedbackSubmittedEvent = MutableLiveData<KusEvent<KusResult<KusSatisfaction>>>()
    val feedbackSubmittedEvent: LiveData<KusEvent<KusResult<KusSatisfaction>>> =
        _feedbackSubmittedEvent
    /**
     * Keyed by question id. Edits replace an entry with a copy rather than changing it in place.
     * The LinkedHashMap behind mutableMapOf keeps the form's question order.
     */
    val questionMap = mutableMapOf<String, KusUICsatQuestionTemplate>()
    /**
     * The liveData builder runs populateCsat when this is first observed, so it emits the list
     * once. Later edits change questionMap but not the emitted list.
     */
    val questions: LiveData<List<KusUICsatQuestionTemplate>> =
        liveData(block = {
            emit(
                populateCsat()
            )
        })
    /**
     * Starts true, so the button stays disabled until populateCsat has checked the questions.
     */
    private val _submitDisabled = MutableLiveData(true)
    val submitDisabled: LiveData<Boolean> =
        _submitDisabled

    private fun populateCsat(): List<KusUICsatQuestionTemplate> {
        val questions = csat.form?.questions ?: mutableListOf()

        val answers = csat.response?.answers ?: mutableListOf()

        // Questions and answers are paired by matching id. A question whose asUIModel result is
        // null is left out of the map, and a repeated id keeps only the last template.
        questions.forEach { question ->
            val answer = answers.find { it.id == question.id }
            val csatQuestionTemplate = question.asUIModel(answer)
            if (csatQuestionTemplate != null) {
                questionMap[question.id] = csatQuestionTemplate
            }
        }
        updateSubmitButton()
        return questionMap.values.toList()
    }

    // Submitting stays disabled while any question reports itself as mandatory
    private fun updateSubmitButton() {
        _submitDisabled.value = questionMap.values.any {
            it.isMandatory()
        }
    }

    /**
     * The id must map to a checkbox template, or the cast throws. The lists are copied and the
     * stored template is replaced: selections [a] with b checked becomes [a, b], and unchecking a
     * then leaves [b]. A null displayText leaves selectionsRaw unchanged.
     */
    fun onCheckboxSelected(id: String, value: String, displayText: String?, checked: Boolean) {
        KusLog.kusLogDebug("Csat checkbox selection $id & $value $checked")
        val question = questionMap[id]
        val kusUICheckboxTemplate = (question as KusUICsatCheckboxTemplate)
        val selection =
            kusUICheckboxTemplate.selections?.toMutableList() ?: mutableListOf<String>()

        val selectionRaw =
            kusUICheckboxTemplate.selectionsRaw?.toMutableList() ?: mutableListOf<String>()

        if (checked) {
            selection.add(value)
            displayText?.let { selectionRaw.add(it) }
        } else {
            selection.remove(value)
            displayText?.let { selectionRaw.remove(it) }
        }

        questionMap[id] = kusUICheckboxTemplate.copy(
            selections = selection,
            selectionsRaw = selectionRaw
        )
        updateSubmitButton()
    }

    /**
     * A radio holds a single value, so the new choice overwrites the previous one.
     */
    fun onRadioSelected(id: String, value: String, displayText: String?) {
        KusLog.kusLogDebug("Csat radio selection $id & $value")
        val question = questionMap[id]
        (question as KusUICsatRadioTemplate).copy(
            value = value,
            text = displayText
        ).also { questionMap[id] = it }
        updateSubmitButton()
    }

    fun onTextChanged(id: String, value: String) {
        KusLog.kusLogDebug("Csat text selection $id & $value")
        val question = questionMap[id]
        (question as KusUICsatTextTemplate).copy(
            value = value
        ).also { questionMap[id] = it }
        updateSubmitButton()
    }

    fun submitFeedback() {
        // Runs in viewModelScope, so it is cancelled if the view model is cleared before the
        // provider returns. The result is posted on success or failure alike.
        viewModelScope.launch {
            // Takes every question in the map, in form order, whether or not the user changed it.
            val answers = questionMap.values.map { it.convertToAnswer() }

            val result = chatProvider.submitSatisfactionForm(
                conversationSatisfactionId = csat.id,
                networkSatisfactionPostBody = KusSatisfactionNetworkPostBody(answers),
                conversationId = csat.conversationId ?: ""
            )
            _feedbackSubmittedEvent.value = KusEvent(result)
        }
    }
}
