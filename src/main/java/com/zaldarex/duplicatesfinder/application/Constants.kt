/*
 * Holds one app-wide constant: ten seconds expressed in milliseconds.
 */
package com.zaldarex.duplicatesfinder.application

import android.text.format.DateUtils

object Constants {
    const val MAX_COMPARE_IMAGES_TIME_DIFFERENCE_MS = DateUtils.SECOND_IN_MILLIS * 10L
}
