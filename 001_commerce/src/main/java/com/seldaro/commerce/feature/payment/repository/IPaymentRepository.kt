/*
 * Contract for holding the current payment and the payment list as read-only StateFlows with
 * suspending emit setters.
 */
package com.seldaro.commerce.feature.payment.repository

import com.seldaro.core.feature.payment.model.Payment
import kotlinx.coroutines.flow.StateFlow

interface IPaymentRepository {
    val payment: StateFlow<Payment>
    val allPayment: StateFlow<List<Payment>>

    suspend fun emitPayment(value: Payment)
    suspend fun emitAllPayment(value: List<Payment>)
}
