package com.dranebex.ui.utils.extensions

import android.content.Context
import android.text.format.DateUtils
import java.util.Calendar

/**
 * Formats this millisecond time as a relative date plus time at day resolution, switching to an
 * absolute date after a week; 0 means now.
 */
fun Long.asMessageTimestampText(context: Context): CharSequence =
    DateUtils.getRelativeDateTimeString(
        context,
        if (this == 0L) Calendar.getInstance().timeInMillis else this,
        DateUtils.DAY_IN_MILLIS,
        DateUtils.WEEK_IN_MILLIS,
        0
    )
