/*
 * Declares the network calls for pre-orders and for backorder configs. Pre-orders can be created,
 * retrieved, listed, updated, given a new status, cancelled and fulfilled. Backorder configs can
 * be created, retrieved, updated, listed and deleted. Most calls answer with a PreOrderResponse or
 * a BackorderConfigResponse, and the list calls have their own list responses.
 */
package com.seldaro.commerce.feature.preorder.network

import com.seldaro.core.feature.preorder.network.BackorderConfigListResponse
import com.seldaro.core.feature.preorder.network.BackorderConfigResponse
import com.seldaro.core.feature.preorder.network.CancelPreOrderRequest
import com.seldaro.core.feature.preorder.network.CreateBackorderConfigRequest
import com.seldaro.core.feature.preorder.network.CreatePreOrderRequest
import com.seldaro.core.feature.preorder.network.DeleteBackorderConfigRequest
import com.seldaro.core.feature.preorder.network.FulfillPreOrderRequest
import com.seldaro.core.feature.preorder.network.ListBackorderConfigsRequest
import com.seldaro.core.feature.preorder.network.ListPreOrdersRequest
import com.seldaro.core.feature.preorder.network.PreOrderListResponse
import com.seldaro.core.feature.preorder.network.PreOrderOperationResponse
import com.seldaro.core.feature.preorder.network.PreOrderResponse
import com.seldaro.core.feature.preorder.network.RetrieveBackorderConfigRequest
import com.seldaro.core.feature.preorder.network.RetrievePreOrderRequest
import com.seldaro.core.feature.preorder.network.UpdateBackorderConfigRequest
import com.seldaro.core.feature.preorder.network.UpdatePreOrderRequest
import com.seldaro.core.feature.preorder.network.UpdatePreOrderStatusRequest

/**
 * Callback operations report null on any failure; the `*Async` ones return a Result carrying an
 * ApiError.
 */
interface IPreOrderNetwork {
    suspend fun createPreOrder(request: CreatePreOrderRequest, onResult: (PreOrderResponse?) -> Unit)
    suspend fun retrievePreOrder(request: RetrievePreOrderRequest, onResult: (PreOrderResponse?) -> Unit)
    suspend fun listPreOrders(request: ListPreOrdersRequest, onResult: (PreOrderListResponse?) -> Unit)
    suspend fun updatePreOrder(request: UpdatePreOrderRequest, onResult: (PreOrderResponse?) -> Unit)
    /**
     * A status change has its own request type, separate from the general update above, yet both
     * answer with a PreOrderResponse.
     */
    suspend fun updatePreOrderStatus(request: UpdatePreOrderStatusRequest, onResult: (PreOrderResponse?) -> Unit)
    suspend fun cancelPreOrder(request: CancelPreOrderRequest, onResult: (PreOrderResponse?) -> Unit)
    suspend fun fulfillPreOrder(request: FulfillPreOrderRequest, onResult: (PreOrderResponse?) -> Unit)
    suspend fun createBackorderConfig(request: CreateBackorderConfigRequest, onResult: (BackorderConfigResponse?) -> Unit)
    suspend fun retrieveBackorderConfig(request: RetrieveBackorderConfigRequest, onResult: (BackorderConfigResponse?) -> Unit)
    suspend fun updateBackorderConfig(request: UpdateBackorderConfigRequest, onResult: (BackorderConfigResponse?) -> Unit)
    suspend fun listBackorderConfigs(request: ListBackorderConfigsRequest, onResult: (BackorderConfigListResponse?) -> Unit)
    /**
     * Deleting a backorder config answers with the generic PreOrderOperationResponse rather than a
     * config, unlike the other backorder calls.
     */
    suspend fun deleteBackorderConfig(request: DeleteBackorderConfigRequest, onResult: (PreOrderOperationResponse?) -> Unit)

    /**
     * Only five operations have an Async form: create, retrieve, list, cancel and fulfil of
     * pre-orders. Updates, status changes and every backorder-config call exist only as callbacks.
     * Code that needs the ApiError for those calls would need a matching Async method here and in
     * each implementation.
     */
    suspend fun createPreOrderAsync(request: CreatePreOrderRequest): Result<PreOrderResponse>
    suspend fun retrievePreOrderAsync(request: RetrievePreOrderRequest): Result<PreOrderResponse>
    suspend fun listPreOrdersAsync(request: ListPreOrdersRequest): Result<PreOrderListResponse>
    suspend fun cancelPreOrderAsync(request: CancelPreOrderRequest): Result<PreOrderResponse>
    suspend fun fulfillPreOrderAsync(request: FulfillPreOrderRequest): Result<PreOrderResponse>
}
