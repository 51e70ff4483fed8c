/*
 * Gives callers the payout repository through a handler; both the shared instance and its
 * repository are looked up from Koin.
 */
package com.seldaro.commerce.feature.payout.handler

import com.seldaro.commerce.feature.payout.repository.PayoutRepository
import com.seldaro.core.handler.DomainHandler

import org.koin.mp.KoinPlatform

class PayoutHandler : DomainHandler<Any>() {

    companion object {
        fun shared(): PayoutHandler = KoinPlatform.getKoin().get()
    }

    val repository: PayoutRepository = KoinPlatform.getKoin().get()
}
