package com.seldaro.commerce.paymentgateway.split

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A checkout line item eligible for split-payment calculation.
 *
 * @property sellerId ID of the seller this item belongs to.
 * @property amount Line total.
 * @property currency Currency code (defaults to `"INR"`).
 */
@Serializable
public data class SplitItem(
    @SerialName("sellerId") val sellerId: String,
    @SerialName("amount") val amount: Long,
    @SerialName("currency") val currency: String = "INR",
)
