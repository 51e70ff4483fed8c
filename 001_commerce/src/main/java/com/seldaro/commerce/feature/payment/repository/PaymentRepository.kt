/*
 * Holds the current payment and the full payment list in two MutableStateFlows and exposes
 * read-only views of them. The emit functions are internal to the module. clear() resets both
 * flows to their defaults without suspending.
 */
package com.seldaro.commerce.feature.payment.repository

import com.seldaro.core.feature.payment.model.Payment
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class PaymentRepository {
    private val _paymentState = MutableStateFlow(Payment())
    val payment: StateFlow<Payment> get() = _paymentState

    internal suspend fun emitPayment(value: Payment) {
        _paymentState.emit(value)
    }

    private val _allMutablePayment = MutableStateFlow<List<Payment>>(mutableListOf())
    val allPayment: StateFlow<List<Payment>> get() = _allMutablePayment

    /**
     * StateFlow skips a value equal to the current one, so emitting an equal list does not notify
     * collectors.
     */
    internal suspend fun emitAllPayment(value: List<Payment>) {
        _allMutablePayment.emit(value)
    }

    fun clear() {
        _paymentState.value = Payment()
        _allMutablePayment.value = mutableListOf()
    }
}
