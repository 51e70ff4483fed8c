/*
 * Describes one checkout as a serializable payload of user, business, store, cart and address ids,
 * delivery and payment choices, an amount with two discounts, and free-form notes. A computed net
 * amount is derived from those figures, and a factory builds requests from the core fields only.
 */
package com.seldaro.commerce.feature.payment.checkout

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Each field has a default, so decoding accepts JSON that omits any key. netAmount has no backing
 * field, so it is never serialized.
 */
@Serializable
data class CheckoutRequest(
    @SerialName("userId") val userId: String = "",
    @SerialName("businessId") val businessId: String = "",
    @SerialName("storeId") val storeId: String = "",
    @SerialName("cartId") val cartId: String = "",
    @SerialName("addressId") val addressId: String = "",
    @SerialName("deliveryType") val deliveryType: DeliveryType = DeliveryType.TAKE_AWAY,
    @SerialName("paymentMethod") val paymentMethod: PaymentMethodSelection = PaymentMethodSelection.UPI,
    @SerialName("gateway") val gateway: String = "",
    @SerialName("currency") val currency: String = "INR",
    @SerialName("amount") val amount: Double = 0.0,
    @SerialName("instantDiscount") val instantDiscount: Double = 0.0,
    @SerialName("couponCode") val couponCode: String = "",
    @SerialName("couponDiscount") val couponDiscount: Double = 0.0,
    @SerialName("notes") val notes: Map<String, String> = emptyMap()
) {
    // Amount after both discounts, never below zero.
    val netAmount get() = (amount - instantDiscount - couponDiscount).coerceAtLeast(0.0)

    companion object {
        // Everything not passed stays at its default (currency INR, TAKE_AWAY, zero discounts), so
        // amount 250.0 yields netAmount 250.0.
        fun create(
            userId: String, businessId: String, storeId: String,
            cartId: String, amount: Double, gateway: String,
            paymentMethod: PaymentMethodSelection = PaymentMethodSelection.UPI
        ) = CheckoutRequest(
            userId = userId, businessId = businessId, storeId = storeId,
            cartId = cartId, paymentMethod = paymentMethod,
            gateway = gateway, amount = amount
        )
    }
}
