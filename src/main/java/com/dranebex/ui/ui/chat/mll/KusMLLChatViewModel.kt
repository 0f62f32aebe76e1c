/*
 * Tracks how far the user has gone down a tree of KusMLLChild nodes, using a stack with the root
 * at the bottom. Title and children are mapped from the current node, and the back flag and a
 * one-shot selection event are exposed beside them. addChild descends into a node that has
 * children and turns a leaf into a KusMllSelection, while removeChild climbs one level but never
 * past the root.
 */
package com.dranebex.ui.ui.chat.mll

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.map
import com.dranebex.core.models.chat.KusMLLChild
import com.dranebex.core.models.chat.KusMllSelection
import com.dranebex.ui.model.KusEvent
import java.util.Stack

internal class KusMLLChatViewModel(mllChild: KusMLLChild) : ViewModel() {
    /**
     * This holds only nodes that have children, and after any change its top is the node in
     * _currentChild.
     */
    private val stack = Stack<KusMLLChild>()

    private val _currentChild = MutableLiveData<KusMLLChild>()
    val title = _currentChild.map { it.displayName }
    val children = _currentChild.map { it.children }

    private val _showBackButton = MutableLiveData<Boolean>()
    val showBackButton: LiveData<Boolean> = _showBackButton

    private val _mllSubmitEvent = MutableLiveData<KusEvent<KusMllSelection>>()
    val mllSubmitEvent: LiveData<KusEvent<KusMllSelection>> = _mllSubmitEvent

    init {
        // If the root has no children, nothing is pushed and the selection event is set at once.
        addChild(mllChild)
    }

    fun addChild(data: KusMLLChild) {
        if (data.children.isNullOrEmpty()) {
            // A leaf was picked: submit the dotted path of ids from the root
            val idComponentBuilder = StringBuilder()
            // Stack iterates from bottom to top, so with A (id 1) and B (id 4) pushed, leaf id 9
            // gives "1.4.9".
            stack.forEach { idComponentBuilder.append("${it.id}.") }
            idComponentBuilder.append(data.id)

            val selection = KusMllSelection(idComponentBuilder.toString(), data.displayName)
            _mllSubmitEvent.value = KusEvent(selection)
        } else {
            stack.push(data)
            _currentChild.value = data
            // Back shows only when there is a level to return to, for example root plus one child
            // gives size 2 and true.
            _showBackButton.value = stack.size > 1
        }
    }

    fun removeChild() {
        // At the root the size is 1, so the call does nothing.
        if (stack.size > 1) {
            stack.pop()
            _currentChild.value = stack.peek()
            _showBackButton.value = stack.size > 1
        }
    }

}
