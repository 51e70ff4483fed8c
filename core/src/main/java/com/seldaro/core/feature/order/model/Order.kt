/*
 * An order as the backend answers it, with the subtotal as Money and the status and reason as
 * enums.
 */
package com.seldaro.core.feature.order.model

import com.seldaro.core.feature.money.Money
import com.seldaro.core.feature.order.reason.OrderReason
import com.seldaro.core.feature.order.status.OrderStatus
import kotlinx.serialization.Serializable

/**
 * id is a var, the only mutable field. orderItemIds is a single string, not a list. A new instance
 * starts at INITIATED with reason NONE.
 */
@Serializable
data class Order(
    var id: String = "",
    val userId: String = "",
    val businessId: String = "",
    val storeId: String = "",
    val selectedBannerBusinessId: String = "",
    val addressId: String = "",
    val deviceId: String = "",
    val orderItemIds: String = "",
    val pricingId: String = "",
    val subtotal: Money = Money.ZERO,
    val status: OrderStatus = OrderStatus.INITIATED,
    val reason: OrderReason = OrderReason.NONE,
    val reasonDescription: String = "",
)
