package com.seldaro.commerce.paymentgateway.split

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A split allocation within a [SplitPayment]: the portion of the total that
 * belongs to a single seller, with an optional platform commission.
 *
 * @property sellerId ID of the seller who receives this portion.
 * @property amount Portion amount.
 * @property commission Platform commission on this portion.
 */
@Serializable
public data class PaymentSplit(
    @SerialName("sellerId") val sellerId: String,
    @SerialName("amount") val amount: Long,
    @SerialName("commission") val commission: Long = 0L,
)
