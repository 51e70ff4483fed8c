/*
 * Three refund states carried by RefundResult.status, serialized by their names.
 */
package com.seldaro.commerce.paymentgateway.refund

import kotlinx.serialization.Serializable

@Serializable
enum class RefundStatus { PENDING, PROCESSED, FAILED }
