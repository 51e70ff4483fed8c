/*
 * Tests tax settings and tax calculation. One test creates and updates a store's tax config
 * through the shared config handler, checks that a refused update and a refetch keep it, and that
 * the server calculation uses the stored rate. The other runs the local calculation, which answers
 * through a callback, and checks the split, per-line rates and tax-inclusive prices with worked
 * amounts.
 */
package com.seldaro.commerce.feature.tax

import com.seldaro.commerce.TestStart
import com.seldaro.commerce.feature.tax.handler.TaxCalculationHandler
import com.seldaro.commerce.feature.tax.handler.TaxConfigHandler
import com.seldaro.core.feature.money.Money
import com.seldaro.core.feature.tax.model.TaxCalculationRequest
import com.seldaro.core.feature.tax.model.TaxCalculationResult
import com.seldaro.core.feature.tax.model.TaxLineItem
import com.seldaro.core.feature.tax.network.CreateTaxConfigRequest
import com.seldaro.core.feature.tax.network.UpdateTaxConfigRequest
import com.seldaro.commerce.awaitValue
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking

class TaxJobTest {
    init { TestStart.ensure() }

    private val config = TaxConfigHandler.shared()
    private val calculation = TaxCalculationHandler.shared()

    /**
     * Bridges calculateLocal's callback into a plain return value so the non-suspending test can
     * assert on it.
     */
    private fun local(request: TaxCalculationRequest): TaxCalculationResult = runBlocking {
        val done = CompletableDeferred<TaxCalculationResult>()
        calculation.calculateLocal(request) { done.complete(it) }
        done.await()
    }

    @Test
    fun `a store's config is created, updated and used by the server calculation`() = runBlocking {
        config.createConfig(CreateTaxConfigRequest("business-tax", "s1", "GST", 18.0))
        // awaitValue suspends until the flow holds a value that passes the check and returns that
        // value, here the config the create stored.
        val id = config.repository.config.awaitValue { it?.businessId == "business-tax" }!!.id!!
        config.updateConfig(UpdateTaxConfigRequest(id, "business-tax", defaultRate = 5.0))
        config.repository.config.awaitValue { it?.defaultRate == 5.0 }
        // An update the server refuses keeps the config held.
        config.updateConfig(UpdateTaxConfigRequest("no-such-config", "business-tax", defaultRate = 9.0))
        // The pause lets the refused update start before the wait for loading to end, so the wait
        // cannot pass too early.
        delay(300)
        config.repository.isLoading.awaitValue { !it }
        assertEquals(5.0, config.repository.config.value?.defaultRate)
        config.fetchConfig("business-tax", "s1")
        // A refetch must return the same config with the updated 5.0 rate.
        assertEquals(5.0, config.repository.config.awaitValue { it?.id == id }!!.defaultRate)

        calculation.calculateServer(TaxCalculationRequest("business-tax", items = listOf(TaxLineItem("x", Money(20000), 3)), defaultRate = 18.0))
        // Three items at 20000 make 60000 taxable; the server applies the stored 5% rather than
        // the request's 18%, which gives 3000 tax.
        assertEquals(Money(3000), calculation.result.awaitValue { it?.taxableAmount == Money(60000) }!!.totalTax)

        config.fetchConfig("business-without-config")
        // A business with no config must leave the repository holding null.
        config.repository.config.awaitValue { it == null }
        Unit
    }

    @Test
    fun `local tax splits within a state, uses line rates and takes tax out of inclusive prices`() {
        val items = listOf(TaxLineItem("a", Money(10001), 1), TaxLineItem("b", Money(1000), 2, taxRate = 5.0))
        val split = local(TaxCalculationRequest(items = items, defaultRate = 18.0))
        // Item a is 10001 at the 18% default, which is 1800.18 and is expected as 1800; item b is
        // 2 × 1000 at its own 5%, giving 100; the total is 1900.
        assertEquals(Money(1800 + 100), split.totalTax)
        // Within one state the tax is split into CGST and SGST, and the two parts together equal
        // the total.
        assertEquals(split.totalTax, split.cgst + split.sgst)
        // Grand total is the 12001 subtotal plus 1900 tax, which is 13901.
        assertEquals(Money(12001 + 1900), split.grandTotal)

        val inclusive = local(TaxCalculationRequest(items = listOf(TaxLineItem("c", Money(11800))), defaultRate = 18.0, pricesIncludeTax = true, interState = true))
        // With tax-inclusive prices the tax is taken out: 11800 / 1.18 is 10000 taxable, leaving
        // 1800 tax, and because interState is set it is all IGST.
        assertEquals(Money(10000), inclusive.taxableAmount)
        assertEquals(Money(1800), inclusive.igst)
        assertEquals(Money(11800), inclusive.grandTotal)
    }
}
