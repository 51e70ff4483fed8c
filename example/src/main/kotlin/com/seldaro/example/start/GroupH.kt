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
import org.koin.dsl.bind
import org.koin.dsl.module

/** Group H (money) until `paymentModule` is in the build: its classes, registered as that module does. */
val groupHModule = module {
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
