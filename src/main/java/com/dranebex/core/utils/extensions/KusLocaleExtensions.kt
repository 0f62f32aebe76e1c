/*
 * Turns a Locale into a lowercase language tag such as pt_br; English with no country becomes
 * en_us.
 */
package com.dranebex.core.utils.extensions

import java.util.Locale

fun Locale.formattedLanguage(): String =
    when {
        country.isNotEmpty() -> language.lowercase() + "_" + country.lowercase()
        language == "en" -> "en_us"
        else -> language
    }
