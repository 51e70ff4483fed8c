/*
 * Registers one TransactionNetwork as a Koin single, which TransactionNetwork.shared() resolves.
 */
package com.seldaro.core.feature.transaction.di

import com.seldaro.core.feature.transaction.network.TransactionNetwork
import org.koin.dsl.module

val transactionModule = module {
    single { TransactionNetwork() }
}
