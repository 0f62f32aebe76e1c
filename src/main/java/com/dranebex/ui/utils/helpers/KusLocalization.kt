package com.dranebex.ui.utils.helpers

import android.app.Activity
import com.dranebex.ui.Dranebex
import java.util.Locale

/** Puts the host's chosen locale (DranebexOptions.userLocale) on the SDK's screens. */
internal object KusLocalization {
    fun updateConfig(activity: Activity) {
        val locale: Locale = Dranebex.dranebexOptions?.userLocale ?: return
        val resources = activity.resources
        val configuration = resources.configuration
        configuration.setLocale(locale)
        configuration.setLayoutDirection(locale)
        @Suppress("DEPRECATION")
        resources.updateConfiguration(configuration, resources.displayMetrics)
    }
}
