/*
 * Declares the suspending stock health fetch, which hands its response, or null, to onResult
 * instead of returning it.
 */
package com.seldaro.commerce.feature.inventory.health.network

import com.seldaro.core.feature.inventory.health.network.RetrieveStockHealthRequest
import com.seldaro.core.feature.inventory.health.network.RetrieveStockHealthResponse

interface IStockHealthNetwork {
    
    suspend fun retrieve(request: RetrieveStockHealthRequest,onResult: (RetrieveStockHealthResponse?) -> Unit)
    
}
