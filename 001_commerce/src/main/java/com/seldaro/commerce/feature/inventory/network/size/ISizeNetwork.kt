/*
 * Lays out the network contract for sizes: four suspending operations that each accept a request
 * and deliver a nullable response to an onResult callback.
 */
package com.seldaro.commerce.feature.inventory.network.size

import com.seldaro.core.feature.inventory.network.DeleteSizeRequest
import com.seldaro.core.feature.inventory.network.DeleteSizeResponse
import com.seldaro.core.feature.inventory.size.network.CreateSizeRequest
import com.seldaro.core.feature.inventory.size.network.CreateSizeResponse
import com.seldaro.core.feature.inventory.size.network.RetrieveSizeRequest
import com.seldaro.core.feature.inventory.size.network.RetrieveSizeResponse
import com.seldaro.core.feature.inventory.size.network.UpdateSizeRequest
import com.seldaro.core.feature.inventory.size.network.UpdateSizeResponse

interface ISizeNetwork {
    suspend fun retrieve(request: RetrieveSizeRequest,
                         onResult: (RetrieveSizeResponse?) -> Unit
    )

    suspend fun create(request: CreateSizeRequest,
                       onResult: (CreateSizeResponse?) -> Unit
    )

    suspend fun update(request: UpdateSizeRequest,
                       onResult: (UpdateSizeResponse?) -> Unit
    )

    /**
     * The delete request and response come from the shared inventory network package, while the
     * other three operations use types from the size package.
     */
    suspend fun delete(request: DeleteSizeRequest,
                       onResult: (DeleteSizeResponse?) -> Unit
    )

}
