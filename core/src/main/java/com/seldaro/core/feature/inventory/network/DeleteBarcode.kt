/*
 * Delete-by-id exchange for a barcode; the response's payload is a nullable BarCode, null when the
 * field is absent.
 */
package com.seldaro.core.feature.inventory.network

import com.seldaro.core.feature.inventory.barCode.model.BarCode
import kotlinx.serialization.Serializable

@Serializable
data class DeleteBarcodeRequest(val id: String = "")

@Serializable
data class DeleteBarcodeResponse(val status: String = "", val message: String = "", val payload: BarCode? = null)
