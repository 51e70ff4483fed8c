/*
 * Describes the network operations for UOM records (retrieving, creating, updating and deleting
 * them), each reporting back through a callback that receives a nullable response.
 */
package com.seldaro.commerce.feature.inventory.network.uom

import com.seldaro.core.feature.inventory.network.DeleteUOMRequest
import com.seldaro.core.feature.inventory.network.DeleteUOMResponse
import com.seldaro.core.feature.inventory.uom.network.CreateUOMRequest
import com.seldaro.core.feature.inventory.uom.network.CreateUOMResponse
import com.seldaro.core.feature.inventory.uom.network.RetrieveUOMRequest
import com.seldaro.core.feature.inventory.uom.network.RetrieveUOMResponse
import com.seldaro.core.feature.inventory.uom.network.UpdateUOMRequest
import com.seldaro.core.feature.inventory.uom.network.UpdateUOMResponse

interface IUOMNetwork {
    /**
     * The request object is the only input each method takes, and the caller must handle a null
     * passed to onResult, because the type permits it.
     */
    suspend fun retrieve(request: RetrieveUOMRequest,
                         onResult: (RetrieveUOMResponse?) -> Unit
    )

    suspend fun create(request: CreateUOMRequest,
                       onResult: (CreateUOMResponse?) -> Unit
    )

    suspend fun update(request: UpdateUOMRequest,
                       onResult: (UpdateUOMResponse?) -> Unit
    )

    suspend fun delete(request: DeleteUOMRequest,
                       onResult: (DeleteUOMResponse?) -> Unit
    )

}
