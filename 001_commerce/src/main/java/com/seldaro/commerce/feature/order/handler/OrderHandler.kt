/*
 * Holds order rules that need no network or storage: it picks a delivery type from an address id,
 * works out totals and balances that never drop below zero, and checks order status changes
 * against a fixed table. A repository is pulled from Koin when the handler is built, and shared()
 * pulls the handler itself from Koin, so both must be registered before use.
 */
package com.seldaro.commerce.feature.order.handler

import com.seldaro.commerce.feature.order.repository.IOrderRepository
import com.seldaro.commerce.feature.order.viewModel.OrderViewModel
import com.seldaro.core.feature.order.status.OrderStatus
import com.seldaro.core.handler.DomainHandler
import org.koin.mp.KoinPlatform

class OrderHandler : DomainHandler<OrderViewModel>() {

    /**
     * Koin resolves this during construction, so building the handler fails unless an
     * IOrderRepository definition is already registered.
     */
    val repository: IOrderRepository = KoinPlatform.getKoin().get()

    /**
     * Only the empty string counts as no address; a blank id such as "  " still gives "DELIVERY".
     */
    fun resolveDeliveryType(addressId: String): String {
        return if (addressId.isEmpty()) "TAKE_AWAY" else "DELIVERY"
    }

    /**
     * The result is clamped at zero: a subtotal of 20.0 with a discount of 25.0 gives 0.0, not
     * -5.0, while 20.0 and 5.0 give 15.0.
     */
    fun calculateEffectiveTotal(subtotal: Double, discount: Double): Double {
        return maxOf(0.0, subtotal - discount)
    }

    /**
     * The same clamp applies here: a total of 50.0 with 60.0 cleared gives 0.0 rather than a
     * negative balance.
     */
    fun calculateOutstandingBalance(totalAmount: Double, clearedAmount: Double): Double {
        return maxOf(0.0, totalAmount - clearedAmount)
    }

    /**
     * Terminal states are rejected before the lookup, and a status missing from the table maps to
     * an empty set; PLACED to CONFIRMED passes, PLACED to SHIPPED fails.
     */
    fun isValidTransition(from: OrderStatus, to: OrderStatus): Boolean {
        if (from in terminalStatuses) return false
        return to in (validTransitions[from] ?: emptySet())
    }

    companion object {

        private val terminalStatuses = setOf(
            OrderStatus.COMPLETED, OrderStatus.CANCELLED, OrderStatus.REFUNDED
        )

        /**
         * Each key lists the only statuses that may follow it, and an empty set means no move is
         * allowed.
         */
        private val validTransitions: Map<OrderStatus, Set<OrderStatus>> = mapOf(
            OrderStatus.INITIATED                   to setOf(OrderStatus.PLACED, OrderStatus.CANCELLED),
            OrderStatus.PLACED                      to setOf(OrderStatus.PENDING, OrderStatus.CONFIRMED, OrderStatus.CANCELLED),
            OrderStatus.PENDING                     to setOf(OrderStatus.CONFIRMED, OrderStatus.AWAITING_PAYMENT, OrderStatus.CANCELLED),
            OrderStatus.AWAITING_CONFIRMATION       to setOf(OrderStatus.CONFIRMED, OrderStatus.CANCELLED),
            OrderStatus.CONFIRMED                   to setOf(OrderStatus.AWAITING_FULFILMENT, OrderStatus.AWAITING_SHIPMENT, OrderStatus.CANCELLED),
            OrderStatus.AWAITING_PAYMENT            to setOf(OrderStatus.CONFIRMED, OrderStatus.CANCELLED),
            OrderStatus.AWAITING_FULFILMENT         to setOf(OrderStatus.AWAITING_SHIPMENT, OrderStatus.AWAITING_PICKUP, OrderStatus.FULFILLED, OrderStatus.CANCELLED),
            OrderStatus.AWAITING_SHIPMENT           to setOf(OrderStatus.SHIPPED, OrderStatus.CANCELLED),
            OrderStatus.AWAITING_PICKUP             to setOf(OrderStatus.PARTIALLY_PICKUP, OrderStatus.COMPLETED, OrderStatus.CANCELLED),
            OrderStatus.PARTIALLY_PICKUP            to setOf(OrderStatus.COMPLETED, OrderStatus.CANCELLED),
            OrderStatus.PARTIALLY_SHIPPED           to setOf(OrderStatus.SHIPPED, OrderStatus.CANCELLED),
            OrderStatus.SHIPPED                     to setOf(OrderStatus.COMPLETED, OrderStatus.CANCELLED),
            OrderStatus.FULFILLED                   to setOf(OrderStatus.COMPLETED, OrderStatus.CANCELLED),
            OrderStatus.COMPLETED                   to emptySet(),
            OrderStatus.CANCELLED                   to emptySet(),
            OrderStatus.DECLINED                    to emptySet(),
            OrderStatus.REFUNDED                    to emptySet(),
            OrderStatus.PARTIALLY_REFUNDED          to setOf(OrderStatus.REFUNDED),
            OrderStatus.DISPUTED                    to setOf(OrderStatus.REFUNDED, OrderStatus.PARTIALLY_REFUNDED, OrderStatus.COMPLETED),
            OrderStatus.MANUAL_VERIFICATION_REQUIRED to setOf(OrderStatus.CONFIRMED, OrderStatus.CANCELLED)
        )

        /**
         * Whether callers share one instance depends on how OrderHandler is declared in Koin.
         */
        fun shared(): OrderHandler = KoinPlatform.getKoin().get<OrderHandler>()
    }
}
