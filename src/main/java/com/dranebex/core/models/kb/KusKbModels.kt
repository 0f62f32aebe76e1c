/*
 * Models the knowledge base: articles, categories that nest subcategories and articles
 * recursively, and the config with its domain. Every field other than an id defaults to null.
 */
package com.dranebex.core.models.kb

data class KusKbArticle(
    val id: String,
    val articleId: String? = null,
    val lang: String? = null,
    val title: String? = null,
    val kbUrl: String? = null,
    val slug: String? = null,
    val hash: String? = null,
    val body: String? = null,
)

data class KusKbCategory(
    val id: String,
    val title: String? = null,
    val description: String? = null,
    val subcategories: List<KusKbCategory>? = null,
    val articles: List<KusKbArticle>? = null,
)

data class KusKbDomain(val domainName: String? = null)

data class KusKnowledgeBaseConfig(val id: String? = null, val domain: KusKbDomain? = null)
