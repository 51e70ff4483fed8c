package com.seldaro.commerce.feature.document.generator

import kotlin.math.abs
import kotlin.math.roundToLong

/**
 * Formats an amount to two decimal places with plain arithmetic. The value is rounded to the
 * nearest cent before the minor units are emitted, then zero-padded to two digits.
 */
object MoneyFormat {

    /** Formats [amount] as a plain decimal string with exactly two decimal places (e.g. `12.50`). */
    fun twoDecimals(amount: Double): String {
        // Rounding to whole cents first keeps carries correct, e.g. 0.999 gives "1.00", not
        // "0.100". The sign comes from the rounded value, so -0.004 gives "0.00".
        val totalCents = (amount * 100.0).roundToLong()
        val sign = if (totalCents < 0L) "-" else ""
        val absCents = abs(totalCents)
        val major = absCents / 100
        val minor = absCents % 100
        // Pads single-digit cents, so 5 cents gives "05".
        val minorPadded = if (minor < 10L) "0$minor" else "$minor"
        return "$sign$major.$minorPadded"
    }
}
