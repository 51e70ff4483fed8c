/*
 * Registers the commerce payment stack in Koin, with one shared instance per type: handlers,
 * network clients, repositories, and a failover router with a payment orchestrator. Each network
 * client is also bound to its interface, so a request for the class or for the interface returns
 * the same object. Most repositories are wrapped by clearOnTenantSwitch, which is given a lambda
 * that calls clear(). Koin builds instances lazily on first request, so the order of declarations
 * does not set the order of construction, and each get() resolves only when its enclosing
 * definition first runs. The module must be loaded into a started Koin application before any of
 * these types are requested.
 */
package com.seldaro.commerce.di

import com.seldaro.commerce.feature.commission.handler.CommissionHandler
import com.seldaro.commerce.feature.commission.network.CommissionNetwork
import com.seldaro.commerce.feature.commission.network.ICommissionNetwork
import com.seldaro.commerce.feature.commission.repository.CommissionRepository
import com.seldaro.commerce.feature.commission.repository.ICommissionRepository
import com.seldaro.commerce.feature.currency.exchange.handler.CurrencyExchangeHandler
import com.seldaro.commerce.feature.currency.exchange.network.CurrencyExchangeCommerceNetwork
import com.seldaro.commerce.feature.currency.exchange.network.ICurrencyExchangeCommerceNetwork
import com.seldaro.commerce.feature.currency.exchange.repository.CurrencyExchangeRepository
import com.seldaro.commerce.feature.giftcard.handler.GiftCardCommerceHandler
import com.seldaro.commerce.feature.giftcard.network.GiftCardCommerceNetwork
import com.seldaro.commerce.feature.giftcard.network.IGiftCardCommerceNetwork
import com.seldaro.commerce.feature.giftcard.repository.GiftCardRepository
import com.seldaro.commerce.feature.loyalty.handler.LoyaltyCommerceHandler
import com.seldaro.commerce.feature.loyalty.network.ILoyaltyCommerceNetwork
import com.seldaro.commerce.feature.loyalty.network.LoyaltyCommerceNetwork
import com.seldaro.commerce.feature.loyalty.repository.LoyaltyRepository
import com.seldaro.commerce.feature.payment.config.network.IPaymentGatewayConfigNetwork
import com.seldaro.commerce.feature.payment.config.network.PaymentGatewayConfigNetwork
import com.seldaro.commerce.feature.payment.handler.PaymentHandler
import com.seldaro.commerce.feature.payment.network.IPaymentNetwork
import com.seldaro.commerce.feature.payment.network.PaymentNetwork
import com.seldaro.commerce.feature.payment.repository.PaymentRepository
import com.seldaro.commerce.feature.payout.handler.PayoutHandler
import com.seldaro.commerce.feature.payout.network.IPayoutNetwork
import com.seldaro.commerce.feature.payout.network.PayoutNetwork
import com.seldaro.commerce.feature.payout.repository.PayoutRepository
import com.seldaro.commerce.feature.tax.handler.TaxCalculationHandler
import com.seldaro.commerce.feature.tax.handler.TaxConfigHandler
import com.seldaro.commerce.feature.tax.network.ITaxCalculationNetwork
import com.seldaro.commerce.feature.tax.network.ITaxConfigNetwork
import com.seldaro.commerce.feature.tax.network.TaxCalculationNetwork
import com.seldaro.commerce.feature.tax.network.TaxConfigNetwork
import com.seldaro.commerce.feature.tax.repository.TaxConfigRepository
import com.seldaro.commerce.feature.transaction.handler.TransactionHandler
import com.seldaro.commerce.feature.transaction.repository.ITransactionRepository
import com.seldaro.commerce.feature.transaction.repository.TransactionRepository
import com.seldaro.commerce.feature.wallet.handler.WalletHandler
import com.seldaro.commerce.feature.wallet.repository.WalletRepository
import com.seldaro.commerce.paymentgateway.orchestrator.FailoverRouter
import com.seldaro.commerce.paymentgateway.orchestrator.PaymentOrchestrator
import com.seldaro.storage.feature.ledger.repository.LedgerRepository

import org.koin.dsl.bind
import org.koin.dsl.module

/**
 * Each single block runs at most once per Koin application, and every later request for that type
 * gets the cached instance.
 */
val paymentModule = module {

    // ── PaymentHandler ────────────────────────────────────────────────────────
    single { PaymentHandler() }

    // ── PaymentRepository — cleared on tenant switch ──────────────────────────
    single {
        // The value returned by clearOnTenantSwitch is what gets registered, and
        // clearOnTenantSwitch decides when the clear() lambda runs.
        PaymentRepository().clearOnTenantSwitch { clear() }
    }
    // The bind lets callers ask for IPaymentNetwork and get this same PaymentNetwork. No other
    // definition in this module supplies that interface, so removing the bind would make such
    // requests fail.
    single { PaymentNetwork() } bind IPaymentNetwork::class
    single { PaymentGatewayConfigNetwork() } bind IPaymentGatewayConfigNetwork::class

    // ── TaxConfigHandler ──────────────────────────────────────────────────────
    single { TaxConfigHandler() }
    single { TaxConfigNetwork() } bind ITaxConfigNetwork::class
    single { TaxConfigRepository().clearOnTenantSwitch { clear() } }

    // ── TaxCalculationHandler ─────────────────────────────────────────────────
    single { TaxCalculationHandler() }
    // Tax calculation registers a handler and a network client here but no repository, unlike tax
    // config above.
    single { TaxCalculationNetwork() } bind ITaxCalculationNetwork::class

    // ── TransactionHandler ────────────────────────────────────────────────────
    single { TransactionHandler() }

    // LedgerRepository is registered without a clearOnTenantSwitch hook, unlike the repositories
    // next to it. Every get() that resolves to this type receives the one instance.
    single { LedgerRepository() }
    // get() resolves the constructor's parameter type when TransactionRepository is first
    // requested, not when the module loads. The bind applies to whatever clearOnTenantSwitch
    // returned.
    single { TransactionRepository(get()).clearOnTenantSwitch { clear() } } bind ITransactionRepository::class

    // ── WalletHandler — repository built on LedgerRepository ──────────────────
    single { WalletHandler() }
    // If WalletRepository's parameter type has no definition in any loaded module, the failure
    // happens on first request rather than at startup.
    single { WalletRepository(get()).clearOnTenantSwitch { clear() } }
    // ── GiftCard ─────────────────────────────────────────────────────────────
    single { GiftCardCommerceHandler() }
    single { GiftCardCommerceNetwork() } bind IGiftCardCommerceNetwork::class
    single { GiftCardRepository().clearOnTenantSwitch { clear() } }

    // ── Loyalty ──────────────────────────────────────────────────────────────
    single { LoyaltyCommerceHandler() }
    single { LoyaltyCommerceNetwork() } bind ILoyaltyCommerceNetwork::class
    single { LoyaltyRepository().clearOnTenantSwitch { clear() } }

    // ── Payout ───────────────────────────────────────────────────────────────
    single { PayoutHandler() }
    single { PayoutNetwork() } bind IPayoutNetwork::class
    single { PayoutRepository().clearOnTenantSwitch { clear() } }

    // ── Commission ────────────────────────────────────────────────────────────
    single { CommissionHandler() }
    single { CommissionNetwork() } bind ICommissionNetwork::class
    // Commission and Transaction are the only two repositories in this module that are also bound
    // to an interface.
    single { CommissionRepository().clearOnTenantSwitch { clear() } } bind ICommissionRepository::class

    // ── Currency Exchange ─────────────────────────────────────────────────────
    single { CurrencyExchangeHandler() }
    single { CurrencyExchangeCommerceNetwork() } bind ICurrencyExchangeCommerceNetwork::class
    single { CurrencyExchangeRepository().clearOnTenantSwitch { clear() } }

    // ── Orchestrator ──────────────────────────────────────────────────────────
    single { FailoverRouter() }
    // The router and orchestrator take no constructor arguments from this module.
    single { PaymentOrchestrator() }
}
