/*
 * Hands the list inside a successful result to the view model's convertToModel.
 */
package com.dranebex.ui.ui.chat

import com.dranebex.core.models.KusResult

@Suppress("UNCHECKED_CAST")
internal class KusChatViewModelConvertMessages(
    private val model: KusChatViewModel,
    private val result: KusResult<out List<*>>,
) {

    suspend operator fun invoke() {
        // Callers must pass only a Success result; the cast admits no other case.
        val list = (result as KusResult.Success).data as List<Any>
        model.convertToModel(list)
    }
}
