package com.seldaro.example.start

import com.seldaro.core.feature.transaction.di.transactionModule
import com.seldaro.core.feature.wallet.di.walletModule
import org.koin.dsl.module

/** Group H (money): the core networks that `paymentModule`'s transaction and wallet classes get from Koin. */
val groupHModule = module {
    includes(transactionModule, walletModule)
}
