/*
 * Defines the network operations for inventory records (retrieve, create, update and delete), each
 * pairing a request object with a nullable response handed to a callback.
 */
package com.seldaro.commerce.feature.inventory.network.inventory

import com.seldaro.core.feature.inventory.inventory.network.CreateInventoryRequest
import com.seldaro.core.feature.inventory.inventory.network.CreateInventoryResponse
import com.seldaro.core.feature.inventory.inventory.network.DeleteInventoryRequest
import com.seldaro.core.feature.inventory.inventory.network.DeleteInventoryResponse
import com.seldaro.core.feature.inventory.inventory.network.RetrieveInventoryRequest
import com.seldaro.core.feature.inventory.inventory.network.RetrieveInventoryResponse
import com.seldaro.core.feature.inventory.inventory.network.UpdateInventoryRequest
import com.seldaro.core.feature.inventory.inventory.network.UpdateInventoryResponse

/**
 * Implementations supply the transport, and because these methods return Unit, a caller sees the
 * response only through the onResult lambda, never through a return value.
 */
interface IInventoryNetwork {
    /**
     * No method takes a separate identifier, so whatever selects the records must travel inside
     * the request object.
     */
    suspend fun retrieve(request: RetrieveInventoryRequest,
                         onResult: (RetrieveInventoryResponse?) -> Unit
    )

    suspend fun create(request: CreateInventoryRequest,
                       onResult: (CreateInventoryResponse?) -> Unit
    )

    suspend fun update(request: UpdateInventoryRequest,
                       onResult: (UpdateInventoryResponse?) -> Unit
    )

    suspend fun delete(request: DeleteInventoryRequest,
                       onResult: (DeleteInventoryResponse?) -> Unit
    )

}
