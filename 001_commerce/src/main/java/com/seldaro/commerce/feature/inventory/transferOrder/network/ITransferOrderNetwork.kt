/*
 * Declares the transfer-order calls the app makes over the network: create, update, delete,
 * retrieve one, list, ship, receive items and cancel. Each operation exists in a callback form and
 * a suspending Result form that take the same request type, so a caller can pick either style
 * without changing what it sends. Create, retrieve and receive items answer with the detail
 * response. Update, ship and cancel answer with the plain order response. List and delete have
 * their own response types.
 */
package com.seldaro.commerce.feature.inventory.transferOrder.network

import com.seldaro.core.feature.inventory.transferOrder.network.CancelTransferOrderRequest
import com.seldaro.core.feature.inventory.transferOrder.network.CreateTransferOrderRequest
import com.seldaro.core.feature.inventory.transferOrder.network.DeleteTransferOrderRequest
import com.seldaro.core.feature.inventory.transferOrder.network.DeleteTransferOrderResponse
import com.seldaro.core.feature.inventory.transferOrder.network.ReceiveTransferOrderRequest
import com.seldaro.core.feature.inventory.transferOrder.network.RetrieveTransferOrderRequest
import com.seldaro.core.feature.inventory.transferOrder.network.RetrieveTransferOrdersRequest
import com.seldaro.core.feature.inventory.transferOrder.network.ShipTransferOrderRequest
import com.seldaro.core.feature.inventory.transferOrder.network.TransferOrderDetailResponse
import com.seldaro.core.feature.inventory.transferOrder.network.TransferOrderResponse
import com.seldaro.core.feature.inventory.transferOrder.network.TransferOrdersResponse
import com.seldaro.core.feature.inventory.transferOrder.network.UpdateTransferOrderRequest

/**
 * Each operation comes in two forms: a callback one that reports null on any failure, and an
 * `*Async` one that returns a Result carrying an ApiError.
 */
interface ITransferOrderNetwork {
    /**
     * The callback forms are suspend functions too, so they must be called from a coroutine even
     * though the result arrives through onResult.
     */
    suspend fun create(request: CreateTransferOrderRequest, onResult: (TransferOrderDetailResponse?) -> Unit)
    suspend fun update(request: UpdateTransferOrderRequest, onResult: (TransferOrderResponse?) -> Unit)
    suspend fun delete(request: DeleteTransferOrderRequest, onResult: (DeleteTransferOrderResponse?) -> Unit)
    suspend fun retrieve(request: RetrieveTransferOrderRequest, onResult: (TransferOrderDetailResponse?) -> Unit)
    suspend fun list(request: RetrieveTransferOrdersRequest, onResult: (TransferOrdersResponse?) -> Unit)
    suspend fun ship(request: ShipTransferOrderRequest, onResult: (TransferOrderResponse?) -> Unit)
    suspend fun receiveItems(request: ReceiveTransferOrderRequest, onResult: (TransferOrderDetailResponse?) -> Unit)
    suspend fun cancel(request: CancelTransferOrderRequest, onResult: (TransferOrderResponse?) -> Unit)

    /**
     * Unlike the callback forms, these let the caller see why a call failed instead of only null.
     * A successful Result always holds a non-null response, since each type argument is
     * non-nullable.
     */
    suspend fun createAsync(request: CreateTransferOrderRequest): Result<TransferOrderDetailResponse>
    suspend fun updateAsync(request: UpdateTransferOrderRequest): Result<TransferOrderResponse>
    suspend fun deleteAsync(request: DeleteTransferOrderRequest): Result<DeleteTransferOrderResponse>
    suspend fun retrieveAsync(request: RetrieveTransferOrderRequest): Result<TransferOrderDetailResponse>
    suspend fun listAsync(request: RetrieveTransferOrdersRequest): Result<TransferOrdersResponse>
    suspend fun shipAsync(request: ShipTransferOrderRequest): Result<TransferOrderResponse>
    suspend fun receiveItemsAsync(request: ReceiveTransferOrderRequest): Result<TransferOrderDetailResponse>
    suspend fun cancelAsync(request: CancelTransferOrderRequest): Result<TransferOrderResponse>
}
