package com.seldaro.core.feature.wallet.di

import com.seldaro.core.feature.wallet.network.WalletNetwork
import org.koin.dsl.module

/**
 * Registers one WalletNetwork as a Koin single, which WalletNetwork.shared() resolves.
 */
val walletModule = module {
    single { WalletNetwork() }
}
