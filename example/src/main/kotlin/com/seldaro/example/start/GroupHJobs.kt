package com.seldaro.example.start

import com.seldaro.business.feature.business.handler.BusinessHandler
import com.seldaro.commerce.feature.currency.exchange.handler.CurrencyExchangeHandler
import com.seldaro.commerce.feature.tax.handler.TaxCalculationHandler
import com.seldaro.commerce.feature.tax.handler.TaxConfigHandler
import com.seldaro.commerce.feature.giftcard.handler.GiftCardCommerceHandler
import com.seldaro.commerce.feature.giftcard.network.GiftCardCommerceNetwork
import com.seldaro.commerce.feature.giftcard.repository.GiftCardRepository
import com.seldaro.commerce.feature.loyalty.handler.LoyaltyCommerceHandler
import com.seldaro.commerce.feature.loyalty.network.LoyaltyCommerceNetwork
import com.seldaro.commerce.feature.loyalty.repository.LoyaltyRepository
import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.feature.currency.exchange.network.ConvertCurrencyRequest
import com.seldaro.core.feature.currency.exchange.network.CreateExchangeRateRequest
import com.seldaro.core.feature.currency.exchange.network.CreateMultiCurrencyConfigRequest
import com.seldaro.core.feature.currency.exchange.network.UpdateExchangeRateRequest
import com.seldaro.core.feature.giftcard.network.CheckBalanceRequest
import com.seldaro.core.feature.giftcard.network.CreateGiftCardRequest
import com.seldaro.core.feature.giftcard.network.RedeemGiftCardRequest
import com.seldaro.core.feature.loyalty.model.LoyaltyProgram
import com.seldaro.core.feature.loyalty.model.LoyaltyTier
import com.seldaro.core.feature.loyalty.network.EarnPointsRequest
import com.seldaro.core.feature.loyalty.network.EnrollCustomerRequest
import com.seldaro.core.feature.loyalty.network.GetHistoryRequest
import com.seldaro.core.feature.loyalty.network.GetLoyaltyBalanceRequest
import com.seldaro.core.feature.loyalty.network.RedeemPointsRequest
import com.seldaro.core.feature.loyalty.network.RetrieveLoyaltyProgramRequest
import com.seldaro.core.feature.money.Money
import com.seldaro.core.feature.tax.model.TaxCalculationRequest
import com.seldaro.core.feature.tax.model.TaxCalculationResult
import com.seldaro.core.feature.tax.model.TaxLineItem
import com.seldaro.core.feature.tax.network.CreateTaxConfigRequest
import com.seldaro.core.feature.tax.network.UpdateTaxConfigRequest
import com.seldaro.core.network.rest.seldaroClient
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeout

/** Group H's jobs (money), each through the classes Koin holds, printing what came back. */
suspend fun runGroupHJobs() {
    runTaxJob()
    runCurrencyJob()
    runGiftCardJob()
    runLoyaltyJob()
}

private val businessId get() = BusinessHandler.shared().getMyBusinessId()

/** Waits until [flow] holds a value that [done] accepts (the handlers report through flows). */
suspend fun <T> StateFlow<T>.awaitValue(done: (T) -> Boolean): T = withTimeout(10_000) { first(done) }

suspend fun runTaxJob() {
    val config = TaxConfigHandler.shared()
    val calculation = TaxCalculationHandler.shared()
    config.createConfig(CreateTaxConfigRequest(businessId, "store-1", "GST", 18.0))
    val created = config.repository.config.awaitValue { it?.businessId == businessId }!!
    config.updateConfig(UpdateTaxConfigRequest(created.id!!, businessId, defaultRate = 12.0))
    config.repository.config.awaitValue { it?.defaultRate == 12.0 }
    config.fetchConfig(businessId, "store-1")
    println("tax config: ${config.repository.config.awaitValue { it?.defaultRate == 12.0 }}")
    val items = listOf(TaxLineItem("Shirt", Money.fromDouble(499.0), 2), TaxLineItem("Book", Money.fromDouble(250.0), 1, taxRate = 5.0))
    val local = CompletableDeferred<TaxCalculationResult>()
    calculation.calculateLocal(TaxCalculationRequest(businessId, items = items, defaultRate = 18.0)) { local.complete(it) }
    println("tax local at 18%: ${local.await()}")
    calculation.calculateServer(TaxCalculationRequest(businessId, items = items, defaultRate = 18.0, interState = true))
    println("tax server (store config 12%, inter-state): ${calculation.result.awaitValue { it != null && it.igst > Money.ZERO }}")
}

suspend fun runCurrencyJob() {
    val handler = CurrencyExchangeHandler.shared()
    val repository = handler.repository
    handler.createConfig(CreateMultiCurrencyConfigRequest(businessId, "INR", listOf("INR", "USD", "EUR")))
    repository.config.awaitValue { it != null }
    handler.fetchConfig(businessId)
    println("currency config: ${repository.config.awaitValue { it?.businessId == businessId }}")
    handler.createRate(CreateExchangeRateRequest(businessId, "USD", "INR", 83.25))
    handler.createRate(CreateExchangeRateRequest(businessId, "EUR", "INR", 90.10))
    repository.rates.awaitValue { it.size >= 2 }
    val usd = repository.findRateByCurrencyPair("USD", "INR")!!
    handler.updateRate(UpdateExchangeRateRequest(usd.id!!, 84.0))
    repository.rates.awaitValue { rates -> rates.any { it.id == usd.id && it.rate == 84.0 } }
    handler.fetchRates("USD")
    println("currency rates from USD: ${repository.rates.awaitValue { rates -> rates.all { it.fromCurrency == "USD" } }.map { "${it.fromCurrency}->${it.toCurrency} ${it.rate}" }}")
    handler.convert(ConvertCurrencyRequest(250.0, "USD", "INR"))
    println("currency convert: ${repository.lastConversion.awaitValue { it?.fromCurrency == "USD" }}")
    handler.convert(ConvertCurrencyRequest(1000.0, "INR", "EUR"))
    println("currency convert: ${repository.lastConversion.awaitValue { it?.fromCurrency == "INR" }}")
    handler.convert(ConvertCurrencyRequest(10.0, "USD", "JPY"))
    println("currency convert with no rate: ${repository.lastConversion.awaitValue { it == null }}")
    handler.deleteRate(usd.id!!)
    delay(300)
    handler.fetchRates()
    println("currency rates after delete: ${repository.rates.awaitValue { rates -> rates.none { it.id == usd.id } }.map { "${it.fromCurrency}->${it.toCurrency}" }}")
}

suspend fun runGiftCardJob() {
    val network = GiftCardCommerceNetwork.shared()
    val handler = GiftCardCommerceHandler.shared()
    val card = network.createAsync(
        CreateGiftCardRequest("GIFT-2026-ABCD", businessId, Money.fromDouble(50.0), Money.fromDouble(50.0), "INR", "2027-01-31"),
    ).getOrThrow().payload!!
    GiftCardRepository.shared().addGiftCard(card)
    println("gift card created: ${handler.maskedCode(card)} ${handler.formatBalance(card)}")
    println("gift card can redeem 20 today: ${handler.canRedeem(card, 20.0, "2026-12-17")}, after expiry: ${handler.canRedeem(card, 20.0, "2027-02-01")}")
    val redeemed = network.redeemAsync(RedeemGiftCardRequest(card.id!!, Money.fromDouble(20.0), "order-1")).getOrThrow().payload!!
    GiftCardRepository.shared().updateGiftCardBalance(card.id!!, redeemed.balanceAfter)
    println("gift card redeemed 20, balance after: ${redeemed.balanceAfter}")
    println("gift card redeem 40 more: ${network.redeemAsync(RedeemGiftCardRequest(card.id!!, Money.fromDouble(40.0))).exceptionOrNull()?.message}")
    val checked = network.checkBalanceAsync(CheckBalanceRequest(card.code, businessId)).getOrThrow().payload!!
    println("gift card balance check: ${handler.formatBalance(checked)}, status ${handler.effectiveStatus(checked, "2026-12-17")}, on 2027-02-01: ${handler.effectiveStatus(checked, "2027-02-01")}")
}

/** Stores a loyalty program at the stand-in, as the back office would. */
suspend fun seedLoyaltyProgram(program: LoyaltyProgram) {
    seldaroClient.post(SeldaroConfig.shared().getRestApiEndPointFor("/api/loyalty/programs/", "create")) {
        contentType(ContentType.Application.Json)
        setBody(program)
    }
}

suspend fun runLoyaltyJob() {
    val network = LoyaltyCommerceNetwork.shared()
    val handler = LoyaltyCommerceHandler.shared()
    val repository = LoyaltyRepository.shared()
    seedLoyaltyProgram(
        LoyaltyProgram(
            businessId = businessId, name = "Stars", pointsPerCurrencyUnit = 0.1, pointValue = Money.fromDouble(0.25),
            minimumRedemptionPoints = 20, tiers = listOf(LoyaltyTier("SILVER", 0, 1.0), LoyaltyTier("GOLD", 50, 1.5)),
        ),
    )
    val program = network.retrieveProgramAsync(RetrieveLoyaltyProgramRequest(businessId)).getOrThrow().payload!!
    repository.updateProgram(program)
    var account = network.enrollCustomerAsync(EnrollCustomerRequest(program.id!!, "customer-1", businessId)).getOrThrow().payload!!
    account = account.copy(tier = "SILVER")
    val earned = handler.calculatePointsEarned(program, account, 640.0)
    network.earnPointsAsync(EarnPointsRequest(account.id!!, "customer-1", earned, "order-7")).getOrThrow()
    account = network.getBalanceAsync(GetLoyaltyBalanceRequest(account.id!!)).getOrThrow().payload!!.copy(tier = "SILVER")
    repository.updateAccount(account)
    println("loyalty: spent 640.0, earned $earned, balance ${handler.formatPointsBalance(account.points)}, upgrade to GOLD: ${handler.shouldUpgradeTier(program, account)}")
    println("loyalty: can redeem 10: ${handler.canRedeem(program, account, 10)}, 40: ${handler.canRedeem(program, account, 40)}, 100: ${handler.canRedeem(program, account, 100)}; 40 points are worth ${handler.formatRedemptionValue(program, 40)}")
    network.redeemPointsAsync(RedeemPointsRequest(account.id!!, "customer-1", 40, "order-8")).getOrThrow()
    val history = network.getHistoryAsync(GetHistoryRequest(account.id!!)).getOrThrow().payload.orEmpty()
    repository.updateTransactionHistory(history)
    println("loyalty history: ${history.map { "${it.type} ${it.points}" }}, balance now ${network.getBalanceAsync(GetLoyaltyBalanceRequest(account.id!!)).getOrThrow().payload?.points}")
}
