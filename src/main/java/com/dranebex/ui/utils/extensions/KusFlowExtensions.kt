/*
 * Suspending list updates for a MutableStateFlow of KusResult, each rebuilding the list and
 * emitting a fresh Success.
 */
package com.dranebex.ui.utils.extensions

import com.dranebex.core.models.KusResult
import com.dranebex.core.models.chat.KusConversation
import kotlinx.coroutines.flow.MutableStateFlow

internal suspend fun <T> MutableStateFlow<KusResult<List<T>>>.addToStart(obj: T) {
    // The insertion-ordered set puts obj first and drops a later equal copy, so [b, a] plus a
    // gives [a, b].
    val list = mutableSetOf(obj)
    list.addAll(value.dataOrNull?.toMutableSet() ?: linkedSetOf())
    emit(KusResult.Success(list.toList()))
}

internal suspend fun MutableStateFlow<KusResult<List<KusConversation>>>.addOrReplace(conversation: KusConversation) {
    val list = value.dataOrNull?.toMutableList() ?: mutableListOf(conversation)
    list.indexOfFirst { it.id == conversation.id }.also {
        if (it == -1) {
            list.add(conversation)
        } else {
            list[it] = conversation
        }
    }
    emit(KusResult.Success(list))
}
