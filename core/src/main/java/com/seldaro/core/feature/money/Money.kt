/*
 * Money keeps an amount as a Long count of hundredths and does its arithmetic on that count.
 * MoneySerializer writes it to JSON as a double and rounds the decoded double back to hundredths,
 * so a decoded amount lands on whole minor units.
 */
package com.seldaro.core.feature.money

import kotlin.math.roundToLong
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/**
 * An amount of money held in minor units (hundredths), so sums do not drift. It travels in JSON
 * as a plain decimal number.
 */
@Serializable(with = MoneySerializer::class)
data class Money(val minorUnits: Long) : Comparable<Money> {

    companion object {
        val ZERO = Money(0)
        /**
         * Rounds to the nearest minor unit instead of truncating: 19.99 * 100 comes out as
         * 1998.9999999999998 in a double, and roundToLong gives 1999.
         */
        fun fromDouble(amount: Double): Money = Money((amount * 100).roundToLong())
    }

    /**
     * Only for display and serialization; sums stay exact by adding minorUnits.
     */
    fun toDouble(): Double = minorUnits / 100.0

    fun isPositive(): Boolean = minorUnits > 0

    operator fun plus(other: Money) = Money(minorUnits + other.minorUnits)
    operator fun minus(other: Money) = Money(minorUnits - other.minorUnits)
    /**
     * An integer factor keeps the result exact, with no rounding step.
     */
    operator fun times(factor: Int) = Money(minorUnits * factor)
    /**
     * Rounds the scaled count: 999 minor units times 0.15 is 149.85, which becomes 150.
     */
    operator fun times(factor: Double) = Money((minorUnits * factor).roundToLong())
    operator fun unaryMinus() = Money(-minorUnits)
    /**
     * Orders by minor units, so 1.00 and 1.0 built through fromDouble compare equal.
     */
    override fun compareTo(other: Money) = minorUnits.compareTo(other.minorUnits)

    /**
     * String.format uses the default locale, so the decimal separator follows it; two places match
     * the hundredths held.
     */
    override fun toString(): String = "%.2f".format(toDouble())
}

object MoneySerializer : KSerializer<Money> {
    /**
     * A DOUBLE primitive descriptor, so the JSON holds a bare number rather than an object with
     * minorUnits.
     */
    override val descriptor = PrimitiveSerialDescriptor("com.seldaro.core.feature.money.Money", PrimitiveKind.DOUBLE)
    override fun serialize(encoder: Encoder, value: Money) = encoder.encodeDouble(value.toDouble())
    override fun deserialize(decoder: Decoder): Money = Money.fromDouble(decoder.decodeDouble())
}
