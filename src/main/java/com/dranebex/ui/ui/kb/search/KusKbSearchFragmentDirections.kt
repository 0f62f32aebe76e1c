/*
 * Builds the navigation action from search to an article: actionOpenArticle wraps the id in
 * NavDirections carrying action_open_article.
 */
package com.dranebex.ui.ui.kb.search

import android.os.Bundle
import androidx.navigation.NavDirections
import com.dranebex.ui.R

internal class KusKbSearchFragmentDirections private constructor() {

    private data class ActionOpenArticle(val articleId: String = "invalid_page") : NavDirections {

        override fun getActionId(): Int = R.id.action_open_article

        override fun getArguments(): Bundle {
            val result = Bundle()
            // The "articleId" key must match the argument name the destination reads.
            result.putString("articleId", this.articleId)
            return result
        }

    }

    companion object {

        fun actionOpenArticle(articleId: String = "invalid_page"): NavDirections =
            ActionOpenArticle(articleId)
    }
}
