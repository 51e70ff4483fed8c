package com.seldaro.example.start

import com.seldaro.auth.core.handler.AuthHandler
import com.seldaro.business.feature.business.handler.BusinessHandler
import com.seldaro.commerce.feature.transaction.handler.TransactionHandler
import com.seldaro.commerce.feature.transaction.sync.TransactionSyncHandler
import com.seldaro.commerce.feature.transaction.viewModel.TransactionViewModel
import com.seldaro.commerce.feature.wallet.handler.WalletHandler
import com.seldaro.commerce.feature.wallet.viewModel.WalletViewModel
import com.seldaro.core.feature.transaction.network.ExportTransactionsRequest
import com.seldaro.core.feature.transaction.network.TransactionNetwork
import com.seldaro.storage.feature.ledger.repository.LedgerRepository
import com.seldaro.storage.feature.sync.Sync
import com.seldaro.storage.table.transaction.TransactionDatabaseTable
import org.koin.mp.KoinPlatform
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
    runWalletJob()
    runTransactionJob()
    runTaxJob()
    runCurrencyJob()
    runGiftCardJob()
    runLoyaltyJob()
}

private val businessId get() = BusinessHandler.shared().getMyBusinessId()

/** Grants the signed-in user [permissions] (the app's sign-in would carry them). */
fun grantPermissions(vararg permissions: String) {
    val user = AuthHandler.shared().repository.authUser.value
    AuthHandler.shared().repository.setUser(user.copy(permissions = (user.permissions + permissions).distinct()))
}

suspend fun runWalletJob() {
    val vm = WalletViewModel()
    val userId = AuthHandler.shared().getUserId()
    vm.createWallet(userId, businessId, "customer-A", "INR", "Rs.")
    val a = vm.wallet.awaitValue { it?.customerId == "customer-A" }!!
    vm.createWallet(userId, businessId, "customer-B", "INR", "Rs.")
    val b = vm.wallet.awaitValue { it?.customerId == "customer-B" }!!
    println("wallets created: ${a.id} and ${b.id}, status ${vm.getWalletStatus(b.id)}")
    vm.getBalance(a.id)
    vm.wallet.awaitValue { it?.id == a.id }
    vm.addFunds(a.id, 50_000, "top-up")
    println("wallet A after adding 500.00: ${vm.balance.awaitValue { it == 50_000L }}")
    vm.isSubmitting.awaitValue { !it }
    vm.withdrawFunds(a.id, 12_000, "cash out")
    println("wallet A after withdrawing 120.00: ${vm.balance.awaitValue { it == 38_000L }}")
    vm.isSubmitting.awaitValue { !it }
    vm.transferFunds(a.id, b.id, 8_000, "share")
    println("wallet A after transferring 80.00 to B: ${vm.balance.awaitValue { it == 30_000L }}")
    vm.isSubmitting.awaitValue { !it }
    vm.withdrawFunds(a.id, 40_000)
    println("withdraw 400.00 from A: ${vm.error.value}")
    vm.getBalance(b.id)
    println("wallet B balance: ${vm.balance.awaitValue { it == 8_000L }}")
    vm.updateWallet(b.id, status = "SUSPENDED")
    vm.wallet.awaitValue { it?.id == b.id && it.status.name == "SUSPENDED" }
    println("wallet B suspended: ${vm.isWalletSuspended(b.id)}, can withdraw: ${vm.canWithdrawFunds(b.id, 1_000)}, validations: amount 0 ${vm.validateAmount(0)}, currency INR ${vm.validateCurrency("INR")}")
    vm.addFunds(b.id, 1_000)
    println("add funds to suspended B: ${vm.error.awaitValue { it != null }}")
    vm.retrieveWallet(walletID = a.id)
    println("retrieve without canAccessCashDrawer: refused, selected still ${vm.wallet.value?.id}")
    grantPermissions("canAccessCashDrawer")
    vm.retrieveWallet(walletID = a.id)
    println("retrieve with it: ${vm.wallet.awaitValue { it?.id == a.id }}")
    val all = CompletableDeferred<Int>()
    WalletHandler.shared().retrieveAllWallet(businessID = businessId) { res, _ -> all.complete(res?.payload?.size ?: -1) }
    println("wallets of the business: ${all.await()}")
    delay(200)
    println("ledger: ${KoinPlatform.getKoin().get<LedgerRepository>().entries(businessId).map { "${it.direction} ${it.amount} ${it.deviceId}" }}")
}

suspend fun runTransactionJob() {
    val vm = TransactionViewModel()
    val userId = AuthHandler.shared().getUserId()
    val wallet = WalletHandler.shared().repository.allWallets.value.firstOrNull { it.customerId == "customer-A" }?.id ?: "wallet-none"
    vm.createTransaction(wallet, userId, businessId, "customer-A", "order-1", "sale", 25_000, "INR", description = "Shoes")
    vm.isCreating.awaitValue { !it }
    vm.createTransaction(wallet, userId, businessId, "customer-A", "order-2", "sale", 4_500, "INR", description = "Socks")
    vm.isCreating.awaitValue { !it }
    vm.createTransaction(wallet, userId, businessId, "customer-B", "order-3", "payment", 12_000, "INR", description = "Deposit")
    vm.isCreating.awaitValue { !it }
    vm.retrieveTransactions(businessId = businessId)
    vm.transactions.awaitValue { it.size >= 3 }
    println("transactions: ${vm.getTransactionCount()}, total ${vm.getTotalAmount()}, sales ${vm.getTransactionCountByType("sale")} totalling ${vm.getTotalAmountByType("sale")}")
    println("amount 40.00..150.00: ${vm.filterTransactionsByAmountRange(4_000.0, 15_000.0).map { it.description }}, search 'sho': ${vm.searchTransactions("sho").map { it.description }}")
    println("today: ${vm.filterTransactionsByDateRange(java.time.LocalDate.now().toString(), "9999").size}")
    TransactionNetwork.shared().exportTransactions(ExportTransactionsRequest(businessId = businessId, type = "SALE")) { println("export:\n${it?.payload}") }

    val socks = vm.transactions.value.first { it.description == "Socks" }
    vm.deleteTransaction(socks.transactionId)
    TransactionHandler.shared().repository.transactionState.awaitValue { it == null }
    vm.retrieveTransactions(businessId = businessId)
    println("after delete: ${vm.transactions.awaitValue { list -> list.none { it.transactionId == socks.transactionId } }.size}")

    vm.processPayment(wallet, "order-4", 2_000, "WALLET", userId = userId, businessId = businessId, customerId = "customer-A")
    val paid = vm.transaction.awaitValue { it?.orderId == "order-4" }!!
    println("paid from wallet: ${paid.transactionId} ${paid.status}, can refund 15.00: ${vm.canProcessRefund(paid.transactionId, 1_500)}, 30.00: ${vm.canProcessRefund(paid.transactionId, 3_000)}")
    grantPermissions("canProcessRefund")
    vm.processRefund(paid.transactionId, 1_500, "damaged")
    println("refund: ${vm.transaction.awaitValue { it?.type?.name == "REFUND" }}")

    // Offline: the backend cannot be reached, so the payment is queued and replayed later.
    val online = SeldaroConfig.shared().baseUrl
    SeldaroConfig.shared().baseUrl = "http://127.0.0.1:" + java.net.ServerSocket(0).use { it.localPort }
    vm.processPayment(wallet, "order-5", 3_300, "CASH", userId = userId, businessId = businessId, customerId = "customer-B")
    val offline = vm.transaction.awaitValue { it?.transactionId?.startsWith("OFFLINE-") == true }!!
    TransactionHandler.shared().repository.isLoading.awaitValue { !it }
    SeldaroConfig.shared().baseUrl = online
    println("offline payment: ${offline.status}, queued: ${Sync.repository.pendingEvents().map { it.eventType }}")
    val replayed = Sync.manager.replayPending().map { (event, result) -> event.eventType to result }
    println("replay: $replayed, stored locally: ${TransactionDatabaseTable().retrieveAll(businessId).map { "${it.orderId} ${it.amount} ${it.status}" }}")
}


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
    // One at a time: the handler adds each created rate to the list it holds.
    handler.createRate(CreateExchangeRateRequest(businessId, "USD", "INR", 83.25))
    repository.rates.awaitValue { it.size >= 1 }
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
