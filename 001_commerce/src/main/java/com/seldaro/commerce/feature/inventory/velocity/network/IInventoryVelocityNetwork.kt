/*
 * Inventory velocity lookups go through one suspending call, declared here as a network contract.
 */
package com.seldaro.commerce.feature.inventory.velocity.network

import com.seldaro.core.feature.inventory.velocity.network.RetrieveInventoryVelocityRequest
import com.seldaro.core.feature.inventory.velocity.network.RetrieveInventoryVelocityResponse

interface IInventoryVelocityNetwork {

    /**
     * Callers read the response, which may be null, inside onResult rather than from a return
     * value.
     */
    suspend fun retrieve(request: RetrieveInventoryVelocityRequest, onResult: (RetrieveInventoryVelocityResponse?) -> Unit)

}
