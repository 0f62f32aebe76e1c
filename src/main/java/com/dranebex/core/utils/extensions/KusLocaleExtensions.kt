package com.dranebex.core.utils.extensions

import java.util.Locale

/**
 * Builds a lowercase language_country tag, e.g. pt and BR give pt_br.
 */
fun Locale.formattedLanguage(): String =
    when {
        country !== "" -> language.toLowerCase() + "_" + country.toLowerCase()
        language == "en" -> "en_us"
        else -> language
    }
