/*
 * Declares the asynchronous order calls: each takes a request and hands its typed response to
 * onResult, which accepts null.
 */
package com.seldaro.commerce.feature.order.network

import com.seldaro.core.feature.order.network.CreateOrderRequest
import com.seldaro.core.feature.order.network.CreateOrderResponse
import com.seldaro.core.feature.order.network.RetrieveOrderRequest
import com.seldaro.core.feature.order.network.RetrieveOrderResponse
import com.seldaro.core.feature.order.network.UpdateOrderRequest
import com.seldaro.core.feature.order.network.UpdateOrderResponse

interface IOrderNetwork {
    fun retrieve(request: RetrieveOrderRequest, onResult: (RetrieveOrderResponse?) -> Unit)
    fun create(request: CreateOrderRequest, onResult: (CreateOrderResponse?) -> Unit)
    fun update(request: UpdateOrderRequest, onResult: (UpdateOrderResponse?) -> Unit)
    /**
     * This call uses the same request and response types as retrieve, so paging must be driven by
     * fields inside those types.
     */
    fun fetchPaginated(request: RetrieveOrderRequest, onResult: (RetrieveOrderResponse?) -> Unit)
}
