/*
 * Declares create, retrieve, update and delete calls for sales. Each is a suspend function that
 * still reports its result through a callback with a nullable response, so callers must run it
 * from a coroutine and handle a null result inside onResult.
 */
package com.seldaro.commerce.feature.sale.network

import com.seldaro.core.feature.sale.network.CreateSaleRequest
import com.seldaro.core.feature.sale.network.CreateSaleResponse
import com.seldaro.core.feature.sale.network.DeleteSaleRequest
import com.seldaro.core.feature.sale.network.DeleteSaleResponse
import com.seldaro.core.feature.sale.network.RetrieveSaleRequest
import com.seldaro.core.feature.sale.network.RetrieveSaleResponse
import com.seldaro.core.feature.sale.network.UpdateSaleRequest
import com.seldaro.core.feature.sale.network.UpdateSaleResponse

interface ISaleNetwork {
    suspend fun create(request: CreateSaleRequest, onResult: (CreateSaleResponse?) -> Unit)
    suspend fun retrieve(request: RetrieveSaleRequest, onResult: (RetrieveSaleResponse?) -> Unit)
    suspend fun update(request: UpdateSaleRequest, onResult: (UpdateSaleResponse?) -> Unit)
    suspend fun delete(request: DeleteSaleRequest, onResult: (DeleteSaleResponse?) -> Unit)
}
