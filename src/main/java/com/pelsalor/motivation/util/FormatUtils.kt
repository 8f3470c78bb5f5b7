/*
 * Turns a millisecond count into hours, minutes and seconds; hours do not wrap at a day, so
 * 90_000_000 ms gives "25:00:00".
 */
package com.pelsalor.motivation.util

import com.pelsalor.motivation.app.hours
import com.pelsalor.motivation.app.minutes
import com.pelsalor.motivation.app.seconds

object FormatUtils {
    /**
     * "h:mm:ss", e.g. 5_400_000 ms gives "1:30:00".
     */
    fun formatMillis(millis: Long): String =
        String.format("%d:%02d:%02d", millis.hours(), millis.minutes(), millis.seconds())
}
