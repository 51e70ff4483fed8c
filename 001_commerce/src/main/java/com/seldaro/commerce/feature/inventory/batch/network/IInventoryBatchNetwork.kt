/*
 * Declares callback-based inventory batch calls: create and update take request objects, delete
 * takes the raw id and businessId, retrieve yields a list, and each reports through onResult
 * rather than a return value.
 */
package com.seldaro.commerce.feature.inventory.batch.network

import com.seldaro.core.feature.inventory.batch.model.InventoryBatch
import com.seldaro.core.feature.inventory.batch.network.CreateInventoryBatchRequest
import com.seldaro.core.feature.inventory.batch.network.RetrieveInventoryBatchRequest
import com.seldaro.core.feature.inventory.batch.network.UpdateInventoryBatchRequest

interface IInventoryBatchNetwork {
    /**
     * Every callback takes a nullable value, so callers must handle null.
     */
    fun create(request: CreateInventoryBatchRequest, onResult: (InventoryBatch?) -> Unit)

    fun update(request: UpdateInventoryBatchRequest, onResult: (InventoryBatch?) -> Unit)

    fun delete(id: String, businessId: String, onResult: (InventoryBatch?) -> Unit)

    fun retrieve(request: RetrieveInventoryBatchRequest, onResult: (List<InventoryBatch>?) -> Unit)
}
