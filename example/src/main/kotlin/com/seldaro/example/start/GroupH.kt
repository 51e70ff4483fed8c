package com.seldaro.example.start

import com.seldaro.commerce.di.clearOnTenantSwitch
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
import com.seldaro.core.feature.transaction.di.transactionModule
import com.seldaro.core.feature.wallet.di.walletModule
import com.seldaro.storage.feature.ledger.repository.LedgerRepository
import org.koin.dsl.bind
import org.koin.dsl.module

/** Group H (money) until `paymentModule` is in the build: its classes, registered as that module does. */
val groupHModule = module {
    includes(transactionModule, walletModule)

    single { TransactionHandler() }
    single { LedgerRepository() }
    single { TransactionRepository(get()).clearOnTenantSwitch { clear() } } bind ITransactionRepository::class
    single { WalletHandler() }
    single { WalletRepository(get()).clearOnTenantSwitch { clear() } }

    single { TaxConfigHandler() }
    single { TaxConfigNetwork() } bind ITaxConfigNetwork::class
    single { TaxConfigRepository().clearOnTenantSwitch { clear() } }
    single { TaxCalculationHandler() }
    single { TaxCalculationNetwork() } bind ITaxCalculationNetwork::class

    single { CurrencyExchangeHandler() }
    single { CurrencyExchangeCommerceNetwork() } bind ICurrencyExchangeCommerceNetwork::class
    single { CurrencyExchangeRepository().clearOnTenantSwitch { clear() } }

    single { GiftCardCommerceHandler() }
    single { GiftCardCommerceNetwork() } bind IGiftCardCommerceNetwork::class
    single { GiftCardRepository().clearOnTenantSwitch { clear() } }

    single { LoyaltyCommerceHandler() }
    single { LoyaltyCommerceNetwork() } bind ILoyaltyCommerceNetwork::class
    single { LoyaltyRepository().clearOnTenantSwitch { clear() } }
}
