/*
 * Builds the navigation directions for leaving the sub-category screen: to an article, to search,
 * or to another sub-category. The outer constructor is private, so callers get directions only
 * through the companion functions. Each private data class puts its single string argument into a
 * fresh Bundle under a fixed key, next to its action id.
 */
package com.dranebex.ui.ui.kb.subcategory

import android.os.Bundle
import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections
import com.dranebex.ui.R

class KusKbSubCategoryFragmentDirections private constructor() {
    private data class ActionFromSubCategoryToArticle(
        val articleId: String = "1"
    ) : NavDirections {
        /**
         * Being a data class, two directions with the same id compare equal.
         */
        override fun getActionId() = R.id.action_from_sub_category_to_article

        override fun getArguments() = Bundle().apply {
            putString("articleId", this@ActionFromSubCategoryToArticle.articleId)
        }
    }

    private data class ActionFromSubCategoryToSubCategory(
        val categoryId: String
    ) :
        NavDirections {
        override fun getActionId() = R.id.action_from_sub_category_to_sub_category

        override fun getArguments() = Bundle().apply {
            putString("categoryId", this@ActionFromSubCategoryToSubCategory.categoryId)
        }
    }

    companion object {
        /**
         * When no id is passed, the article direction carries the default "1".
         */
        fun actionFromSubCategoryToArticle(articleId: String = "1"): NavDirections =
            ActionFromSubCategoryToArticle(articleId)

        /**
         * Search takes no arguments, so the action id alone is enough.
         */
        fun actionFromSubCategoryToSearch(): NavDirections =
            ActionOnlyNavDirections(R.id.action_from_sub_category_to_search)

        fun actionFromSubCategoryToSubCategory(categoryId: String): NavDirections =
            ActionFromSubCategoryToSubCategory(categoryId)
    }
}
