/*
 * Domain handler for PaymentViewModel that fetches PaymentRepository from Koin's root scope when
 * it is constructed. shared() resolves the handler from that same root scope on each call.
 */
package com.seldaro.commerce.feature.payment.handler

import com.seldaro.commerce.feature.payment.repository.PaymentRepository
import com.seldaro.commerce.feature.payment.viewModel.PaymentViewModel
import com.seldaro.core.handler.DomainHandler
import org.koin.mp.KoinPlatform

class PaymentHandler: DomainHandler<PaymentViewModel>() {
    val repository = KoinPlatform.getKoin().scopeRegistry.rootScope.get<PaymentRepository>()

    companion object {
        fun shared() = KoinPlatform.getKoin().scopeRegistry.rootScope.get<PaymentHandler>()
    }
}
