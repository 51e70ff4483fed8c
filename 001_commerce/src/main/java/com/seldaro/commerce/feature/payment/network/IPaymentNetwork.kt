/*
 * Callback-based contract for payment network calls. retrieve, create and find each take a request
 * and pass a nullable response to onResult.
 */
package com.seldaro.commerce.feature.payment.network

import com.seldaro.core.feature.payment.network.CreatePaymentRequest
import com.seldaro.core.feature.payment.network.CreatePaymentResponse
import com.seldaro.core.feature.payment.network.FindPaymentResponse
import com.seldaro.core.feature.payment.network.RetrievePaymentRequest
import com.seldaro.core.feature.payment.network.RetrievePaymentResponse

interface IPaymentNetwork {
    fun retrieve(request: RetrievePaymentRequest,onResult: (response: RetrievePaymentResponse?) -> Unit)
    fun create(request: CreatePaymentRequest,onResult: (response: CreatePaymentResponse?) -> Unit)
    /**
     * find takes the same RetrievePaymentRequest as retrieve but yields a FindPaymentResponse.
     */
    fun find(request: RetrievePaymentRequest,onResult: (response: FindPaymentResponse?) -> Unit)
}
