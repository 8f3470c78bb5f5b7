package com.pelsalor.motivation.util

import java.util.TreeMap

/**
 * TreeMap keeps the thresholds sorted so floorEntry finds the largest one not above the value.
 */
private val suffixes: TreeMap<Long, String> by lazy {
    mapOf(
        1_000L to "k",
        1_000_000L to "M",
        1_000_000_000L to "G",
        1_000_000_000_000L to "T",
        1_000_000_000_000_000L to "P",
        1_000_000_000_000_000_000L to "E"
    ).let { TreeMap(it) }
}

/**
 * Formats a count with a metric suffix, e.g. 1500 becomes "1.5k".
 */
fun formatCounts(value: Long): String {
    //Long.MIN_VALUE == -Long.MIN_VALUE so we need an adjustment here
    if (value == Long.MIN_VALUE) return formatCounts(Long.MIN_VALUE + 1)
    // Safe to negate here because Long.MIN_VALUE was handled above.
    if (value < 0) return "-" + formatCounts(-value)
    if (value < 1000) return value.toString() //deal with easy case

    val (divideBy, suffix) = suffixes.floorEntry(value)
    // Keeps one extra digit for the decimal: 1500 / (1000 / 10) = 15, giving "1.5k"; 123456 / 100
    // = 1234, giving "123k".
    val truncated = value / (divideBy / 10) //the number part of the output times 10
    // A decimal is shown only below 10 of a unit and only when nonzero, so 2000 gives "2k" and
    // 12345 gives "12k".
    val hasDecimal: Boolean = truncated < 100 && truncated / 10.0 != (truncated / 10).toDouble()
    return buildString {
        if (hasDecimal) append((truncated / 10.0)) else append((truncated / 10))
        append(suffix)
    }
}
