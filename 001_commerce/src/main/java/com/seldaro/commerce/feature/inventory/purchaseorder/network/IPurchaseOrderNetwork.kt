/*
 * Declares the purchase-order operations retrieve, create, update and delete, plus send, receive
 * and cancel. Each operation exists in a callback form and an *Async form that take the same
 * request type and yield the same response type.
 */
package com.seldaro.commerce.feature.inventory.purchaseorder.network

import com.seldaro.core.feature.inventory.purchaseorder.network.CancelPurchaseOrderRequest
import com.seldaro.core.feature.inventory.purchaseorder.network.CancelPurchaseOrderResponse
import com.seldaro.core.feature.inventory.purchaseorder.network.CreatePurchaseOrderRequest
import com.seldaro.core.feature.inventory.purchaseorder.network.CreatePurchaseOrderResponse
import com.seldaro.core.feature.inventory.purchaseorder.network.DeletePurchaseOrderRequest
import com.seldaro.core.feature.inventory.purchaseorder.network.DeletePurchaseOrderResponse
import com.seldaro.core.feature.inventory.purchaseorder.network.ReceivePurchaseOrderRequest
import com.seldaro.core.feature.inventory.purchaseorder.network.ReceivePurchaseOrderResponse
import com.seldaro.core.feature.inventory.purchaseorder.network.RetrievePurchaseOrderRequest
import com.seldaro.core.feature.inventory.purchaseorder.network.RetrievePurchaseOrderResponse
import com.seldaro.core.feature.inventory.purchaseorder.network.SendPurchaseOrderRequest
import com.seldaro.core.feature.inventory.purchaseorder.network.SendPurchaseOrderResponse
import com.seldaro.core.feature.inventory.purchaseorder.network.UpdatePurchaseOrderRequest
import com.seldaro.core.feature.inventory.purchaseorder.network.UpdatePurchaseOrderResponse

/**
 * Each operation comes in two forms: the callback form reports any failure as null, the *Async
 * form returns a Result carrying an ApiError.
 */
interface IPurchaseOrderNetwork {
    /**
     * The callback form suspends yet returns nothing, so code that needs the response belongs
     * inside onResult.
     */
    suspend fun retrieve(
        request: RetrievePurchaseOrderRequest,
        onResult: (RetrievePurchaseOrderResponse?) -> Unit
    )

    suspend fun create(
        request: CreatePurchaseOrderRequest,
        onResult: (CreatePurchaseOrderResponse?) -> Unit
    )

    suspend fun update(
        request: UpdatePurchaseOrderRequest,
        onResult: (UpdatePurchaseOrderResponse?) -> Unit
    )

    suspend fun delete(
        request: DeletePurchaseOrderRequest,
        onResult: (DeletePurchaseOrderResponse?) -> Unit
    )

    /**
     * send, receive and cancel each have their own request and response pair rather than reusing
     * update's.
     */
    suspend fun send(
        request: SendPurchaseOrderRequest,
        onResult: (SendPurchaseOrderResponse?) -> Unit
    )

    suspend fun receive(
        request: ReceivePurchaseOrderRequest,
        onResult: (ReceivePurchaseOrderResponse?) -> Unit
    )

    suspend fun cancel(
        request: CancelPurchaseOrderRequest,
        onResult: (CancelPurchaseOrderResponse?) -> Unit
    )

    /**
     * The *Async forms return their outcome directly, so they compose with other suspend code, and
     * a caller can tell failure kinds apart where the callback form gives only null.
     */
    suspend fun retrieveAsync(request: RetrievePurchaseOrderRequest): Result<RetrievePurchaseOrderResponse>

    /**
     * Takes the same request type as create, so a caller can switch forms without rebuilding the
     * request.
     */
    suspend fun createAsync(request: CreatePurchaseOrderRequest): Result<CreatePurchaseOrderResponse>

    suspend fun updateAsync(request: UpdatePurchaseOrderRequest): Result<UpdatePurchaseOrderResponse>

    suspend fun deleteAsync(request: DeletePurchaseOrderRequest): Result<DeletePurchaseOrderResponse>

    suspend fun sendAsync(request: SendPurchaseOrderRequest): Result<SendPurchaseOrderResponse>

    suspend fun receiveAsync(request: ReceivePurchaseOrderRequest): Result<ReceivePurchaseOrderResponse>

    /**
     * Cancel's Async form mirrors the callback form's request and response types exactly, as do
     * the other six.
     */
    suspend fun cancelAsync(request: CancelPurchaseOrderRequest): Result<CancelPurchaseOrderResponse>
}
