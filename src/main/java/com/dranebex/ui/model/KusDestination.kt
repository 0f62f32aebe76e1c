package com.dranebex.ui.model

import com.dranebex.ui.R

/** Where the SDK's activity opens: a navigation graph, and its bottom-bar item where it has one. */
enum class KusDestination(val navigationId: Int, val bottomViewId: Int) {
    DISABLED(R.xml.kus_nav_disabled, 0),
    ERROR(R.xml.kus_nav_error, 0),
    CHAT(R.xml.kus_nav_chat, R.id.kus_bottom_chat),
    KB(R.xml.kus_nav_kb, R.id.kus_bottom_kb),
    KB_ARTICLE(R.xml.kus_nav_kb_article, R.id.kus_bottom_kb),
}
