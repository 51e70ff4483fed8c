/*
 * Bodies for creating, updating, deleting, listing and testing a business's payment gateway
 * configs. The two responses carry only a status and a message, with no config payload.
 */
package com.seldaro.core.feature.payment.config.network

import kotlinx.serialization.Serializable

/** A business's (and store's) settings for one payment gateway, named by the gateway. */
@Serializable
data class CreatePaymentGatewayConfigRequest(val businessId: String = "", val storeId: String = "", val gateway: String = "")

/**
 * Names the config by id and can move it to another store or gateway.
 */
@Serializable
data class UpdatePaymentGatewayConfigRequest(val id: String = "", val businessId: String = "", val storeId: String = "", val gateway: String = "")

@Serializable
data class DeletePaymentGatewayConfigRequest(val id: String = "", val businessId: String = "")

/**
 * Lists configs by business and store.
 */
@Serializable
data class RetrievePaymentGatewayConfigRequest(val businessId: String = "", val storeId: String = "")

/**
 * Names one saved config by id to test.
 */
@Serializable
data class TestPaymentGatewayRequest(val id: String = "", val businessId: String = "")

@Serializable
data class PaymentGatewayConfigResponse(val status: String = "", val message: String = "")

/**
 * Has the same fields as PaymentGatewayConfigResponse, so no list reaches the caller.
 */
@Serializable
data class PaymentGatewayConfigListResponse(val status: String = "", val message: String = "")
