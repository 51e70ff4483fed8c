/*
 * Sums tax over the request's lines, then either splits it into CGST and SGST halves within a
 * state or books it all as IGST across states.
 */
package com.seldaro.core.feature.tax.handler

import com.seldaro.core.feature.money.Money
import com.seldaro.core.feature.tax.model.TaxCalculationRequest
import com.seldaro.core.feature.tax.model.TaxCalculationResult

/** The local tax calculation: per line, tax added on top or taken out of an inclusive price. */
object TaxCalculator {

    fun calculate(request: TaxCalculationRequest): TaxCalculationResult {
        var taxable = Money.ZERO
        var tax = Money.ZERO
        for (item in request.items) {
            val gross = item.unitPrice * item.quantity
            val rate = item.taxRate ?: request.defaultRate
            // Inclusive: a line of 118.00 at 18% gives 118.00 − 118.00/1.18, about 18.00 tax.
            // Exclusive: 100.00 at 18% gives 18.00 tax.
            val lineTax = if (request.pricesIncludeTax) gross - gross * (1 / (1 + rate / 100)) else gross * (rate / 100)
            // taxable keeps the pre-tax amount, so for inclusive prices grandTotal comes back to
            // the summed gross.
            taxable += gross - if (request.pricesIncludeTax) lineTax else Money.ZERO
            tax += lineTax
        }
        // Integer halving: a tax of 1001 minor units gives CGST 500 and SGST 501.
        val cgst = if (request.interState) Money.ZERO else Money(tax.minorUnits / 2)
        return TaxCalculationResult(
            taxableAmount = taxable,
            cgst = cgst,
            sgst = if (request.interState) Money.ZERO else tax - cgst,
            igst = if (request.interState) tax else Money.ZERO,
            totalTax = tax,
            grandTotal = taxable + tax,
        )
    }
}
