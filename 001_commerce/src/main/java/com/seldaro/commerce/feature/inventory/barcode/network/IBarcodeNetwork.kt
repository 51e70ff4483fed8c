/*
 * Declares the barcode HTTP operations create, update, retrieve and delete. Each takes its own
 * request type and passes a nullable response to onResult. The delete types come from the
 * inventory network package, not the barCode one.
 */
package com.seldaro.commerce.feature.inventory.barcode.network

import com.seldaro.core.feature.inventory.barCode.network.CreateBarcodeRequest
import com.seldaro.core.feature.inventory.barCode.network.CreateBarcodeResponse
import com.seldaro.core.feature.inventory.barCode.network.RetrieveBarcodeRequest
import com.seldaro.core.feature.inventory.barCode.network.RetrieveBarcodeResponse
import com.seldaro.core.feature.inventory.barCode.network.UpdateBarcodeRequest
import com.seldaro.core.feature.inventory.barCode.network.UpdateBarcodeResponse
import com.seldaro.core.feature.inventory.network.DeleteBarcodeRequest
import com.seldaro.core.feature.inventory.network.DeleteBarcodeResponse

interface IBarcodeNetwork {

    /**
     * Suspends, yet the outcome comes only through onResult, so callers act inside the callback.
     */
    suspend fun create(request: CreateBarcodeRequest, onResult: (CreateBarcodeResponse?) -> Unit)

    suspend fun update(request: UpdateBarcodeRequest, onResult: (UpdateBarcodeResponse?) -> Unit)

    suspend fun retrieve(request: RetrieveBarcodeRequest, onResult: (RetrieveBarcodeResponse?) -> Unit)

    suspend fun delete(request: DeleteBarcodeRequest, onResult: (DeleteBarcodeResponse?) -> Unit)
}
