/*
 * Drives the currency handler, whose calls return nothing and instead publish into the
 * repository's config, rates, lastConversion and isLoading values. Each step waits with awaitValue
 * for the expected state before the next call. The test covers a config, a rate's create, update
 * and delete, and conversions in both directions. It then checks that a conversion with no rate
 * clears lastConversion.
 */
package com.seldaro.commerce.feature.currency

import com.seldaro.commerce.TestStart
import com.seldaro.commerce.feature.currency.exchange.handler.CurrencyExchangeHandler
import com.seldaro.core.feature.currency.exchange.network.ConvertCurrencyRequest
import com.seldaro.core.feature.currency.exchange.network.CreateExchangeRateRequest
import com.seldaro.core.feature.currency.exchange.network.CreateMultiCurrencyConfigRequest
import com.seldaro.core.feature.currency.exchange.network.UpdateExchangeRateRequest
import com.seldaro.commerce.awaitValue
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlinx.coroutines.runBlocking

class CurrencyExchangeJobTest {
    init { TestStart.ensure() }

    private val handler = CurrencyExchangeHandler.shared()
    private val repository = handler.repository

    @Test
    fun `config, rates and conversions go through the backend into the repository`() = runBlocking {
        handler.createConfig(CreateMultiCurrencyConfigRequest("business-fx", "INR", listOf("INR", "GBP")))
        // Waits for the created config to arrive before fetching it back.
        repository.config.awaitValue { it?.businessId == "business-fx" }
        handler.fetchConfig("business-fx")
        assertEquals("INR", repository.config.awaitValue { it?.businessId == "business-fx" }!!.baseCurrency)

        handler.createRate(CreateExchangeRateRequest("business-fx", "GBP", "INR", 100.0))
        val gbp = repository.rates.awaitValue { rates -> rates.any { it.fromCurrency == "GBP" } }.first { it.fromCurrency == "GBP" }
        // The wait below matches on the rate's id and new value, because the old GBP entry would
        // already pass a GBP-only check.
        handler.updateRate(UpdateExchangeRateRequest(gbp.id!!, 105.0))
        repository.rates.awaitValue { rates -> rates.any { it.id == gbp.id && it.rate == 105.0 } }

        handler.convert(ConvertCurrencyRequest(3.0, "GBP", "INR"))
        // 3 GBP at rate 105 gives 315.
        assertEquals(315.0, repository.lastConversion.awaitValue { it?.fromCurrency == "GBP" }!!.convertedAmount)
        // The reverse direction uses the inverse of the stored rate.
        handler.convert(ConvertCurrencyRequest(210.0, "INR", "GBP"))
        // 210 / 105 = 2.
        assertEquals(2.0, repository.lastConversion.awaitValue { it?.fromCurrency == "INR" }!!.convertedAmount)

        handler.deleteRate(gbp.id!!)
        // A deleted rate leaves the cached list at once.
        repository.rates.awaitValue { rates -> rates.none { it.id == gbp.id } }
        handler.fetchRates("GBP")
        // After the delete, a fetch for GBP yields an empty rate list.
        repository.rates.awaitValue { it.isEmpty() }
        // Makes the runBlocking block, and so the test function, return Unit rather than the list
        // awaitValue returns, since test methods must return Unit.
        Unit
    }

    @Test
    fun `a conversion with no rate clears the last conversion and ends loading`() = runBlocking {
        // Converting CHF into itself sets lastConversion even though this test stores no CHF rate.
        // The later null is therefore a change from this value, not the starting state.
        handler.convert(ConvertCurrencyRequest(5.0, "CHF", "CHF"))
        repository.lastConversion.awaitValue { it?.fromCurrency == "CHF" }
        handler.convert(ConvertCurrencyRequest(5.0, "CHF", "XYZ"))
        // XYZ has no rate, so lastConversion goes back to null and loading ends.
        assertNull(repository.lastConversion.awaitValue { it == null })
        assertFalse(repository.isLoading.awaitValue { !it })
    }
}
