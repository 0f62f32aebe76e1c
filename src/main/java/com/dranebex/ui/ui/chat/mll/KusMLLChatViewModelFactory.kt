/*
 * Gives KusMLLChatViewModel its root node through the constructor, and create returns that view
 * model whatever class is requested.
 */
package com.dranebex.ui.ui.chat.mll

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.dranebex.core.models.chat.KusMLLChild

internal class KusMLLChatViewModelFactory(private val mllChild: KusMLLChild) : ViewModelProvider.NewInstanceFactory() {
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        return KusMLLChatViewModel(mllChild) as T
    }
}
