/*
 * Declares the supplier operations retrieve, create, update and delete. Each pairs its own request
 * type with a matching response type and suspends while the call runs.
 */
package com.seldaro.commerce.feature.inventory.supplier.network

import com.seldaro.core.feature.inventory.supplier.network.CreateSupplierRequest
import com.seldaro.core.feature.inventory.supplier.network.CreateSupplierResponse
import com.seldaro.core.feature.inventory.supplier.network.DeleteSupplierRequest
import com.seldaro.core.feature.inventory.supplier.network.DeleteSupplierResponse
import com.seldaro.core.feature.inventory.supplier.network.RetrieveSupplierRequest
import com.seldaro.core.feature.inventory.supplier.network.RetrieveSupplierResponse
import com.seldaro.core.feature.inventory.supplier.network.UpdateSupplierRequest
import com.seldaro.core.feature.inventory.supplier.network.UpdateSupplierResponse

/**
 * Each operation delivers its response through onResult instead of returning it. Callers act on
 * the outcome inside the callback.
 */
interface ISupplierNetwork {
    /**
     * onResult's parameter is nullable, so the callback must handle a missing response as well as
     * a decoded one.
     */
    suspend fun retrieve(
        request: RetrieveSupplierRequest,
        onResult: (RetrieveSupplierResponse?) -> Unit
    )

    suspend fun create(
        request: CreateSupplierRequest,
        onResult: (CreateSupplierResponse?) -> Unit
    )

    suspend fun update(
        request: UpdateSupplierRequest,
        onResult: (UpdateSupplierResponse?) -> Unit
    )

    /**
     * Delete reports a DeleteSupplierResponse rather than a plain flag, keeping the same shape as
     * the other three operations.
     */
    suspend fun delete(
        request: DeleteSupplierRequest,
        onResult: (DeleteSupplierResponse?) -> Unit
    )
}
