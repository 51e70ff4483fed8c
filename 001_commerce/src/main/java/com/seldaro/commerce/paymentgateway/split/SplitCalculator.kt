package com.seldaro.commerce.paymentgateway.split

import kotlin.math.roundToLong

/**
 * Pure, side-effect-free logic for computing split payments.
 *
 * In a multi-seller commerce platform, a single checkout may contain items
 * from several sellers. [SplitCalculator] groups the items by seller,
 * sums each seller's portion, applies the platform commission, and returns
 * a [SplitPayment] describing how the total is allocated.
 */
public object SplitCalculator {

    /**
     * Calculates a [SplitPayment] from a list of [SplitItem]s using a
     * fixed [commissionPercent] applied to every seller.
     *
     * @param items List of checkout line items. All items must share the
     *   same [SplitItem.currency].
     * @param commissionPercent Platform commission as a percentage, e.g.
     *   `10.0` for 10%. Defaults to `10.0`.
     * @return A [SplitPayment] with the total amount, currency, and
     *   per-seller splits (with commissions applied).
     * @throws IllegalArgumentException if [items] is empty or if items have
     *   mixed currencies.
     */
    public fun calculate(
        items: List<SplitItem>,
        commissionPercent: Double = 10.0,
    ): SplitPayment {
        // Checked first so currencies.first() below always has an element.
        require(items.isNotEmpty()) { "Cannot calculate split for an empty item list." }

        val currencies = items.map { it.currency }.distinct()
        // Codes are compared as exact strings, so "inr" and "INR" count as two currencies and are
        // rejected.
        require(currencies.size == 1) {
            "All items must share the same currency. Found: $currencies"
        }
        val currency = currencies.first()

        // Group items by seller and sum amounts
        val sellerTotals = items
            .groupBy { it.sellerId }
            .mapValues { (_, sellerItems) ->
                sellerItems.sumOf { it.amount }
            }

        // Build PaymentSplit list with commission
        val splits = sellerTotals.map { (sellerId, sellerAmount) ->
            val commission = (sellerAmount * commissionPercent / 100.0).roundToLong()
            // Commission is rounded per seller, halves upward: 1005 at 10% is 100.5, giving 101.
            // Summed commissions can differ from rounding the whole total.
            PaymentSplit(
                sellerId = sellerId,
                amount = sellerAmount,
                commission = commission,
            )
        }

        // Equals the sum of all item amounts. Long sums wrap on overflow without throwing.
        val totalAmount = sellerTotals.values.sum()

        // Splits keep each seller's first-appearance order in items.
        return SplitPayment(
            totalAmount = totalAmount,
            currency = currency,
            splits = splits,
            platformCommissionPercent = commissionPercent,
        )
    }
}
