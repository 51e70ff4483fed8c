/*
 * Request and reply pairs for barcodes: retrieve, create and update. The retrieve reply's payload
 * is a nullable list.
 */
package com.seldaro.core.feature.inventory.barCode.network

import com.seldaro.core.feature.inventory.barCode.model.BarCode
import kotlinx.serialization.Serializable

/**
 * The retrieval names a productId as well as the business and store.
 */
@Serializable
data class RetrieveBarcodeRequest(val businessId: String = "", val storeId: String = "", val productId: String = "")

@Serializable
data class RetrieveBarcodeResponse(val status: String = "", val message: String = "", val payload: List<BarCode>? = null)

@Serializable
data class CreateBarcodeRequest(
    val barcode: String = "",
    val productId: String = "",
    val businessId: String = "",
    val storeId: String = "",
)

@Serializable
data class CreateBarcodeResponse(val status: String = "", val message: String = "", val payload: BarCode? = null)

/**
 * The update sends every field along with id, not just the changed ones.
 */
@Serializable
data class UpdateBarcodeRequest(
    val id: String = "",
    val barcode: String = "",
    val productId: String = "",
    val businessId: String = "",
    val storeId: String = "",
)

@Serializable
data class UpdateBarcodeResponse(val status: String = "", val message: String = "", val payload: BarCode? = null)
