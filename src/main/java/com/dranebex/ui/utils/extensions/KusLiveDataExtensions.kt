/*
 * Helpers that update LiveData holding KusResult lists, plus combine operators. The list helpers
 * copy the current data, change the copy and assign a new Success, so they must be called on the
 * main thread, as LiveData.setValue requires. The combine overloads merge several LiveData through
 * a MediatorLiveData that emits only once every source holds a non-null value.
 */
package com.dranebex.ui.utils.extensions

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import com.dranebex.core.models.KusResult
import com.dranebex.core.models.chat.KusConversation

fun <T> MutableLiveData<KusResult<List<T>>>.addToStart(obj: T) {
    // The insertion-ordered set puts obj first and drops any equal item already present, so [b, a]
    // with a gives [a, b]; a missing list yields just [obj].
    val list = mutableSetOf(obj)
    list.addAll(value?.dataOrNull?.toMutableSet() ?: linkedSetOf())
    value = KusResult.Success(list.toList())
}

fun MutableLiveData<KusResult<List<KusConversation>>>.addOrReplace(conversation: KusConversation) {
    // Matching is by id, not equality, so a new id is appended at the end and an existing one
    // keeps its position. With no current data the list starts as [conversation], the lookup finds
    // index 0 and replaces it, leaving one entry.
    val list = value?.dataOrNull?.toMutableList() ?: mutableListOf(conversation)
    list.indexOfFirst { it.id == conversation.id }.also {
        if (it == -1) {
            list.add(conversation)
        } else {
            list[it] = conversation
        }
    }
    value = KusResult.Success(list)
}

/**
 * Appends at the end; with no current data the result is a one-item list. As a plain extension
 * rather than an operator, it is called by name, not with +=.
 */
fun MutableLiveData<KusResult<List<Any>>>.plusAssign(obj: Any) {
    val list = value?.dataOrNull?.toMutableList() ?: mutableListOf()
    list.add(obj)
    value = KusResult.Success(list)
}

/**
 * Appends every element of list, in order, after the existing items.
 */
fun MutableLiveData<KusResult<List<Any>>>.plusAssign(list: List<Any>) {
    val items = value?.dataOrNull?.toMutableList() ?: mutableListOf()
    items.addAll(list)
    value = KusResult.Success(items)
}

fun MutableLiveData<KusResult<List<KusConversation>>>.remove(conversation: KusConversation) {
    // With no current data the list starts as [conversation] and the match removes it, so the
    // result is an empty Success. An unknown id leaves the list unchanged but still reassigns
    // value, which notifies observers.
    val list = value?.dataOrNull?.toMutableList() ?: mutableListOf(conversation)
    list.indexOfFirst { it.id == conversation.id }.also {
        if (it != -1) {
            list.removeAt(it)
        }
    }
    value = KusResult.Success(list)
}

/**
 * Emits the combiner's result whenever any of the five sources changes, but only once all of them
 * hold non-null values; changes before that are ignored. Sources are observed only while the
 * returned LiveData has active observers.
 */
fun <A, B, C, D, E, Result> LiveData<A>.combine(
    other1: LiveData<B>,
    other2: LiveData<C>,
    other3: LiveData<D>,
    other4: LiveData<E>,
    combiner: (A, B, C, D, E) -> Result
): LiveData<Result> {
    val result = MediatorLiveData<Result>()
    // Each source's callback gets its own fresh value and reads the other sources' current values
    // directly, so the order in which sources first emit does not matter.
    result.addSource(this) {
        val localOther1 = other1.value
        val localOther2 = other2.value
        val localOther3 = other3.value
        val localOther4 = other4.value
        // If any other source has no value yet, this update is skipped. For example, if this emits
        // while other4 is still empty, nothing is produced, and the later other4 emission supplies
        // the first result.
        if (localOther1 == null || localOther2 == null || localOther3 == null || localOther4 == null) return@addSource
        result.value = combiner(it, localOther1, localOther2, localOther3, localOther4)
    }
    result.addSource(other1) {
        val localData = this.value
        val localOther2 = other2.value
        val localOther3 = other3.value
        val localOther4 = other4.value
        if (localData == null || localOther2 == null || localOther3 == null || localOther4 == null) return@addSource
        result.value = combiner(localData, it, localOther2, localOther3, localOther4)
    }
    result.addSource(other2) {
        val localData = this.value
        val localOther1 = other1.value
        val localOther3 = other3.value
        val localOther4 = other4.value
        if (localData == null || localOther1 == null || localOther3 == null || localOther4 == null) return@addSource
        result.value = combiner(localData, localOther1, it, localOther3, localOther4)
    }
    result.addSource(other3) {
        val localData = this.value
        val localOther1 = other1.value
        val localOther2 = other2.value
        val localOther4 = other4.value
        if (localData == null || localOther1 == null || localOther2 == null || localOther4 == null) return@addSource
        result.value = combiner(localData, localOther1, localOther2, it, localOther4)
    }
    result.addSource(other4) {
        val localData = this.value
        val localOther1 = other1.value
        val localOther2 = other2.value
        val localOther3 = other3.value
        if (localData == null || localOther1 == null || localOther2 == null || localOther3 == null) return@addSource
        result.value = combiner(localData, localOther1, localOther2, localOther3, it)
    }
    return result
}

/**
 * Four-source version of the same rule: recompute on any change once every source is non-null.
 */
fun <A, B, C, D, Result> LiveData<A>.combine(
    other1: LiveData<B>,
    other2: LiveData<C>,
    other3: LiveData<D>,
    combiner: (A, B, C, D) -> Result
): LiveData<Result> {
    val result = MediatorLiveData<Result>()
    result.addSource(this) {
        val localOther1 = other1.value
        val localOther2 = other2.value
        val localOther3 = other3.value
        if (localOther1 == null || localOther2 == null || localOther3 == null) return@addSource
        result.value = combiner(it, localOther1, localOther2, localOther3)
    }
    result.addSource(other1) {
        val localData = this.value
        val localOther2 = other2.value
        val localOther3 = other3.value
        if (localData == null || localOther2 == null || localOther3 == null) return@addSource
        result.value = combiner(localData, it, localOther2, localOther3)
    }
    result.addSource(other2) {
        val localData = this.value
        val localOther1 = other1.value
        val localOther3 = other3.value
        if (localData == null || localOther1 == null || localOther3 == null) return@addSource
        result.value = combiner(localData, localOther1, it, localOther3)
    }
    result.addSource(other3) {
        val localData = this.value
        val localOther1 = other1.value
        val localOther2 = other2.value
        if (localData == null || localOther1 == null || localOther2 == null) return@addSource
        result.value = combiner(localData, localOther1, localOther2, it)
    }
    return result
}

/**
 * Three-source version, with the same null gating and recompute on any change.
 */
fun <A, B, C, Result> LiveData<A>.combine(
    other1: LiveData<B>,
    other2: LiveData<C>,
    combiner: (A, B, C) -> Result
): LiveData<Result> {
    val result = MediatorLiveData<Result>()
    result.addSource(this) {
        val localOther1 = other1.value
        val localOther2 = other2.value
        if (localOther1 == null || localOther2 == null) return@addSource
        result.value = combiner(it, localOther1, localOther2)
    }
    result.addSource(other1) {
        val localData = this.value
        val localOther2 = other2.value
        if (localData == null || localOther2 == null) return@addSource
        result.value = combiner(localData, it, localOther2)
    }
    result.addSource(other2) {
        val localData = this.value
        val localOther1 = other1.value
        if (localData == null || localOther1 == null) return@addSource
        result.value = combiner(localData, localOther1, it)
    }
    return result
}

/**
 * Two-source version: if a emits first it is held until b has a value, and then the first result
 * is combiner(a, b).
 */
fun <A, B, Result> LiveData<A>.combine(
    other: LiveData<B>,
    combiner: (A, B) -> Result
): LiveData<Result> {
    val result = MediatorLiveData<Result>()
    result.addSource(this) {
        val localOther = other.value
        if (localOther == null) return@addSource
        result.value = combiner(it, localOther)
    }
    result.addSource(other) {
        val localData = this.value
        if (localData == null) return@addSource
        result.value = combiner(localData, it)
    }
    return result
}
