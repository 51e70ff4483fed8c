/*
 * Declares callback-style network calls for payment gateway configs. Create and update take
 * request objects. Delete and test act on one config by id within a business. Retrieve lists
 * configs for a business and store. Every result reaches onResult, whose parameter may be null.
 */
package com.seldaro.commerce.feature.payment.config.network

import com.seldaro.core.feature.payment.config.network.CreatePaymentGatewayConfigRequest
import com.seldaro.core.feature.payment.config.network.PaymentGatewayConfigListResponse
import com.seldaro.core.feature.payment.config.network.PaymentGatewayConfigResponse
import com.seldaro.core.feature.payment.config.network.UpdatePaymentGatewayConfigRequest

interface IPaymentGatewayConfigNetwork {

    fun create(
        request: CreatePaymentGatewayConfigRequest,
        onResult: (PaymentGatewayConfigResponse?) -> Unit
    )

    fun update(
        request: UpdatePaymentGatewayConfigRequest,
        onResult: (PaymentGatewayConfigResponse?) -> Unit
    )

    fun delete(
        id: String,
        businessId: String,
        onResult: (PaymentGatewayConfigResponse?) -> Unit
    )

    /**
     * Only retrieve yields a list response. The others yield a single config response.
     */
    fun retrieve(
        businessId: String,
        storeId: String,
        onResult: (PaymentGatewayConfigListResponse?) -> Unit
    )

    fun test(
        id: String,
        businessId: String,
        onResult: (PaymentGatewayConfigResponse?) -> Unit
    )
}
